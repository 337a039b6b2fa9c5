/*
 * Turns an export or import task into a snapshot made of a StatusType, a progress percentage and
 * an optional failure reason. of works out the state from the task's completion and termination
 * fields and, once a process is attached, from the batch process manager's report. The private
 * factories fix the percentage for each state, and StatusType supplies the localized label.
 */
package gw.bizrules.management;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.RuleExportImportTask;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;

import gw.api.locale.DisplayKey;
import gw.api.tools.ProcessID;
import gw.api.webservice.maintenanceTools.ProcessStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import typekey.RuleImportStatus;

public class RuleExportImportTaskStatus {
  private final StatusType _status;
  private final int _progressPercentage;
  private final String _failureReason;

  private RuleExportImportTaskStatus(
    StatusType status, int progressPercentage, String failureReason) {
    _status = status;
    _progressPercentage = progressPercentage;
    _failureReason = failureReason;
  }

  /**
   * For an in-progress or finished task, returns the progress percentage. Otherwise, returns a negative value.
   */
  public int getProgressPercentage() {
    return _progressPercentage;
  }

  public StatusType getStatus() {
    return _status;
  }

  public String getFailureReason() {
    return _failureReason;
  }

  /**
   * The checks run in a fixed order: a finished batch wins over a termination request, which in
   * turn wins over any process state.
   */
  public static RuleExportImportTaskStatus
  of(BizRulesExportImportController controller, RuleExportImportTask task) {

    if (task.getBatchProcessCompleted() != null) {
      return ready(controller, task);
    }

    boolean terminateRequested = task.getTerminationRequested() != null;
    ProcessID processID = task.getProcessID();

    // With no process attached, the task shows as 0% in progress, or as canceled if termination
    // was requested.
    if (processID == null) {
      if (terminateRequested) {
        return canceled();
      } else {
        return inProgress(0);
      }
    }

    ProcessStatus processStatus =
      PLDependencies.getBatchProcessManager().batchProcessStatus(processID);

    // A termination request shows as CANCELING only while the process is still starting or
    // executing.
    if (terminateRequested) {
      return (processStatus != null) && processStatus.isStartingOrExecuting()
        ? canceling() : canceled();
    }

    // A process the manager does not know, with no termination request, counts as a failure with
    // no reason.
    if (processStatus == null) {
      return failure(/* reason: */ null);
    }

    if (processStatus.isStartingOrExecuting()) {
      int completed =
        MoreObjects.firstNonNull(processStatus.getOpsCompleted(), 0);
      int expected = MoreObjects.firstNonNull(processStatus.getOpsExpected(), 0);
      // Null counters become 0, and an expected count of 0 gives 0 instead of dividing by zero.
      // For example, 37 of 50 ops give 100*37/50 = 74, rounded down by integer division.
      return inProgress(expected != 0 ? (100 * completed / expected) : 0);
    } else if (Objects.equal(processStatus.getSuccess(), Boolean.TRUE)) {
      return inProgress(100);
    } else {
      return failure(processStatus.getFailureReason());
    }
  }

  private static RuleExportImportTaskStatus
  ready(BizRulesExportImportController controller, RuleExportImportTask task) {
    // Only import tasks can become COMPLETED. An empty result, meaning no entry is outside the
    // final statuses, makes the task COMPLETED, while export tasks and imports with open entries
    // show READY.
    if (task instanceof RuleImportTask) {
      boolean completed = controller
          .createImportTaskEntriesQuery((RuleImportTask) task)
          .compareNotIn(
            RuleImportTaskEntry.STATUS_PROP.get(),
            RuleImportStatus.TF_FINALSTATUS.getTypeKeys()
          )
          .select()
          .isEmpty();
      if (completed) {
        return new RuleExportImportTaskStatus(StatusType.COMPLETED, 100, null);
      }
    }

    return new RuleExportImportTaskStatus(StatusType.READY, 100, null);
  }

  private static RuleExportImportTaskStatus canceling() {
    return new RuleExportImportTaskStatus(StatusType.CANCELING, -1, null);
  }

  private static RuleExportImportTaskStatus canceled() {
    return new RuleExportImportTaskStatus(StatusType.CANCELED, -1, null);
  }

  private static RuleExportImportTaskStatus inProgress(int progressPercentage) {
    return new RuleExportImportTaskStatus(
      StatusType.IN_PROGRESS, progressPercentage, null
    );
  }

  private static RuleExportImportTaskStatus failure(String reason) {
    return new RuleExportImportTaskStatus(StatusType.FAILURE, -1, reason);
  }

  public static enum StatusType {
    IN_PROGRESS("BizRules.ExportImport.Status.InProgress"),
    READY("BizRules.ExportImport.Status.Ready"),
    COMPLETED("BizRules.ExportImport.Status.Completed"),
    CANCELING("BizRules.ExportImport.Status.Canceling"),
    CANCELED("BizRules.ExportImport.Status.Canceled"),
    FAILURE("BizRules.ExportImport.Status.Failure");

    private final String _displayKey;

    /**
     * The key names an entry in the locale.display resource bundle, and getDisplayName looks it up
     * on each call.
     */
    StatusType(@NotNull @PropertyKey(resourceBundle = "locale.display") String displayKey) {
      _displayKey = displayKey;
    }

    public String getDisplayName() {
      return DisplayKey.get(_displayKey);
    }
  }
}
