// Stand-in for the host platform, not module code: starts batch processes and reports their status.
package com.elnovio.pl.system.batchprocessing;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.exception.AlreadyRunningException;

import com.google.common.base.Throwables;

import entity.ProcessHistory;

import gw.api.tools.ProcessID;
import gw.api.webservice.maintenanceTools.ProcessStatus;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.processes.BatchProcess;
import gw.transaction.Transaction;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import typekey.BatchProcessType;

/**
 * Starts batch processes and reports their status. A process runs synchronously, on the thread
 * that starts it (without the caller's current bundle): {@code startBatchProcess} returns when the
 * run is over. Each run is recorded in
 * a {@link ProcessHistory} (its id is the process id): created when the run starts and updated
 * with its counts, success and failure reason when it ends. Only one process of a type runs at a
 * time.
 */
public class BatchProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchProcessManager.class);
  private static final BatchProcessManager INSTANCE = new BatchProcessManager();

  /**
   * The processes running now, by type.
   */
  private final Map<BatchProcessType, BatchProcess> _running = new ConcurrentHashMap<>();
  /**
   * The process id of the last run started, by type.
   */
  private final Map<BatchProcessType, Long> _lastRun = new ConcurrentHashMap<>();

  public static BatchProcessManager getInstance() {
    return INSTANCE;
  }

  public ProcessID startBatchProcess(BatchProcessType type) throws AlreadyRunningException {
    return startBatchProcess(type, new Serializable[0]);
  }

  /**
   * Creates the process of the given type through the batch process factory and runs it. A failed
   * run does not throw: its failure is recorded in its history.
   *
   * @throws AlreadyRunningException when a process of that type is running.
   * @throws IllegalArgumentException when no one creates processes of that type.
   */
  public ProcessID startBatchProcess(BatchProcessType type, Serializable[] args) throws AlreadyRunningException {
    BatchProcess process = BatchProcessFactoryImpl.getInstance().createBatchProcess(type, args);
    if (process == null) {
      throw new IllegalArgumentException("No batch process is configured for type " + type);
    }
    if (_running.putIfAbsent(type, process) != null) {
      throw new AlreadyRunningException("A batch process of type " + type + " is already running");
    }
    // The process runs as on a batch thread of its own: without the caller's current bundle.
    Bundle callersBundle = Transaction.setCurrent(null);
    try {
      ProcessHistory history = createHistory(type);
      long pid = history.getID().getValue();
      _lastRun.put(type, pid);
      process.setProcessHistory(history);
      String failureReason = null;
      try {
        process.run();
      } catch (Throwable t) {
        LOGGER.warn("Batch process " + type + " (" + pid + ") failed", t);
        failureReason = failureReason(t);
      }
      recordEnd(history.getID(), process, failureReason);
      LOGGER.info("Batch process {} ({}) completed: {} operations, {} failed", type.getCode(), pid,
          process.getOperationsCompleted(), process.getOperationsFailed());
      return new ProcessID(pid);
    } finally {
      _running.remove(type);
      Transaction.setCurrent(callersBundle);
    }
  }

  /**
   * Asks the running process with the given id to stop; false when it is not running.
   */
  public boolean requestTermination(ProcessID processID) {
    for (BatchProcess process : _running.values()) {
      if (process.getProcessHistory() != null && process.getProcessHistory().getID().getValue() == processID.getPid()) {
        process.requestTermination();
        return true;
      }
    }
    return false;
  }

  /**
   * The status of the run with the given id, or null when there is no such run.
   */
  public ProcessStatus batchProcessStatus(ProcessID processID) {
    for (BatchProcess process : _running.values()) {
      if (process.getProcessHistory() != null && process.getProcessHistory().getID().getValue() == processID.getPid()) {
        return runningStatus(process);
      }
    }
    ProcessHistory history = (ProcessHistory) ReadOnlyBundle.getSharedInstance()
        .loadBean(new Key(ProcessHistory.TYPE.get(), processID.getPid()));
    return history == null ? null : finishedStatus(history);
  }

  /**
   * The status of the last run of the given type, or a status with nothing started when it never
   * ran.
   */
  public ProcessStatus batchProcessStatus(BatchProcessType type) {
    BatchProcess process = _running.get(type);
    if (process != null && process.getProcessHistory() != null) {
      return runningStatus(process);
    }
    Long pid = _lastRun.get(type);
    if (pid != null) {
      ProcessStatus status = batchProcessStatus(new ProcessID(pid));
      if (status != null) {
        return status;
      }
    }
    return new ProcessStatus(false, false, null, null, null, null, null);
  }

  /**
   * The failure reason of a run: the message of the exception (its class when it has none) on the
   * first line, then its stack trace.
   */
  private static String failureReason(Throwable t) {
    String message = t.getMessage() != null ? t.getMessage() : t.toString();
    return message + "\n" + Throwables.getStackTraceAsString(t);
  }

  private ProcessHistory createHistory(BatchProcessType type) {
    ProcessHistory[] created = new ProcessHistory[1];
    Transaction.runWithNewBundle(bundle -> {
      ProcessHistory history = new ProcessHistory(bundle);
      history.setProcessType(type);
      history.setDescription(type.getDisplayName());
      history.setStartDate(new Date());
      created[0] = history;
    });
    return created[0];
  }

  private void recordEnd(Key historyKey, BatchProcess process, String failureReason) {
    Transaction.runWithNewBundle(bundle -> {
      ProcessHistory history = (ProcessHistory) bundle.loadBean(historyKey);
      history.setCompletionTime(new Date());
      history.setOpsExpected(process.getOperationsExpected());
      history.setOpsCompleted(process.getOperationsCompleted());
      history.setFailedOps(process.getOperationsFailed());
      history.setFailureReason(failureReason);
      history.setSuccess(failureReason == null);
    });
  }

  private static ProcessStatus runningStatus(BatchProcess process) {
    return new ProcessStatus(true, false, process.getOperationsCompleted(), process.getOperationsExpected(),
        process.getOperationsFailed(), null, null);
  }

  private static ProcessStatus finishedStatus(ProcessHistory history) {
    boolean finished = history.getCompletionTime() != null;
    return new ProcessStatus(!finished, finished, history.getOpsCompleted(), history.getOpsExpected(),
        history.getFailedOps(), finished ? history.getSuccess() : null, history.getFailureReason());
  }

  /**
   * Counts a failed operation against the running process of the given type, if one runs.
   */
  public void recordFailedOperation(BatchProcessType type) {
    BatchProcess process = _running.get(type);
    if (process instanceof BatchProcessBase) {
      ((BatchProcessBase) process).incrementOperationsFailed();
    }
  }
}
