// Stand-in for the host platform, not module code: the common state of a batch process run.
package com.elnovio.pl.system.batchprocessing;

import entity.ProcessHistory;

import gw.processes.BatchProcess;

import typekey.BatchProcessType;

/**
 * Common state of a batch process: its type, its history record, its operation counts and the
 * termination request.
 */
public abstract class BatchProcessBase implements BatchProcess {
  private final BatchProcessType _type;
  private ProcessHistory _processHistory;
  private volatile int _operationsExpected;
  private volatile int _operationsCompleted;
  private volatile int _operationsFailed;
  private volatile boolean _terminateRequested;

  protected BatchProcessBase(BatchProcessType type) {
    _type = type;
  }

  @Override
  public BatchProcessType getType() {
    return _type;
  }

  @Override
  public ProcessHistory getProcessHistory() {
    return _processHistory;
  }

  @Override
  public void setProcessHistory(ProcessHistory processHistory) {
    _processHistory = processHistory;
  }

  @Override
  public final void run() throws Exception {
    doWork();
  }

  /**
   * The work of the process.
   */
  protected abstract void doWork() throws Exception;

  @Override
  public int getOperationsExpected() {
    return _operationsExpected;
  }

  public void setOperationsExpected(int operationsExpected) {
    _operationsExpected = operationsExpected;
  }

  @Override
  public int getOperationsCompleted() {
    return _operationsCompleted;
  }

  public void setOperationsCompleted(int operationsCompleted) {
    _operationsCompleted = operationsCompleted;
  }

  /**
   * Counts one more completed operation and returns the new count.
   */
  public synchronized int incrementOperationsCompleted() {
    return ++_operationsCompleted;
  }

  @Override
  public int getOperationsFailed() {
    return _operationsFailed;
  }

  public synchronized int incrementOperationsFailed() {
    return ++_operationsFailed;
  }

  @Override
  public void requestTermination() {
    _terminateRequested = true;
  }

  @Override
  public boolean isTerminateRequested() {
    return _terminateRequested;
  }
}
