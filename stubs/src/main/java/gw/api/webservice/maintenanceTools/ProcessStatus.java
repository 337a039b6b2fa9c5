// Stand-in for the host platform, not module code: the state of a batch process run.
package gw.api.webservice.maintenanceTools;

/**
 * A snapshot of the state of one batch process run.
 */
public class ProcessStatus {
  private final boolean _startingOrExecuting;
  private final boolean _complete;
  private final Integer _opsCompleted;
  private final Integer _opsExpected;
  private final Integer _failedOps;
  private final Boolean _success;
  private final String _failureReason;

  public ProcessStatus(boolean startingOrExecuting, boolean complete, Integer opsCompleted, Integer opsExpected,
                       Integer failedOps, Boolean success, String failureReason) {
    _startingOrExecuting = startingOrExecuting;
    _complete = complete;
    _opsCompleted = opsCompleted;
    _opsExpected = opsExpected;
    _failedOps = failedOps;
    _success = success;
    _failureReason = failureReason;
  }

  public boolean isStartingOrExecuting() {
    return _startingOrExecuting;
  }

  public boolean isComplete() {
    return _complete;
  }

  public Integer getOpsCompleted() {
    return _opsCompleted;
  }

  public Integer getOpsExpected() {
    return _opsExpected;
  }

  public Integer getFailedOps() {
    return _failedOps;
  }

  /**
   * True if the run completed without failure, false if it failed, null while it runs.
   */
  public Boolean getSuccess() {
    return _success;
  }

  /**
   * The failure text (first line the reason, then the stack), or null.
   */
  public String getFailureReason() {
    return _failureReason;
  }
}
