// Stand-in for the host platform, not module code: a batch process the batch process manager runs.
package gw.processes;

import entity.ProcessHistory;

import typekey.BatchProcessType;

/**
 * A batch process: a unit of background work of one {@link BatchProcessType}, run by the batch
 * process manager, which records each run in a {@link ProcessHistory}.
 */
public interface BatchProcess {

  BatchProcessType getType();

  /**
   * The history record of the run; set by the manager before {@link #run()}.
   */
  ProcessHistory getProcessHistory();

  void setProcessHistory(ProcessHistory processHistory);

  /**
   * Does the work of the process. An exception fails the run; its text becomes the failure reason.
   */
  void run() throws Exception;

  int getOperationsExpected();

  int getOperationsCompleted();

  int getOperationsFailed();

  /**
   * Asks the process to stop; it checks {@code isTerminateRequested()} between its steps.
   */
  void requestTermination();

  boolean isTerminateRequested();
}
