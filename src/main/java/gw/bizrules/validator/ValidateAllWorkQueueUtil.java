package gw.bizrules.validator;

import com.google.common.io.LineReader;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.validator.ValidateAllOnUpgrade;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.AlreadyRunningException;

import entity.BizRulesValidatorWorkItem;
import entity.RuleValidationInfo;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.webservice.maintenanceTools.ProcessStatus;
import gw.entity.ILinkPropertyInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import typekey.BatchProcessType;
import typekey.WorkItemStatusType;

public class ValidateAllWorkQueueUtil {

  /**
   * Checks if ValidateAll work items are outstanding, indicating the job is still running.
   */
  public static boolean isWorkPending() {
    ProcessStatus writerStatus = ValidateAllOnUpgrade.getWriterStatus();
    // No writer status yet counts as still running, so this returns true before any status exists.
    return writerStatus == null || !writerStatus.isComplete() ||
           !queryForOngoingWork().isEmpty();
  }

  /**
   * Count the number of ValidateAll jobs that are pending.
   */
  public static int getCountWorkItemsPending() {
    return queryForOngoingWork().getCount();
  }

  /**
   * Failed work items are excluded, so a run whose only leftover items failed reports no ongoing
   * work and no pending count.
   */
  private static IQueryBeanResult<BizRulesValidatorWorkItem> queryForOngoingWork() {
    return Queries.createQuery(BizRulesValidatorWorkItem.TYPE.get()).
        compare(BizRulesValidatorWorkItem.STATUS_PROP.get(), Relop.NotEquals, WorkItemStatusType.TC_FAILED).select();
  }

  /**
   * Begin the process of validating all rules.
   */
  public static void startValidationProcess() throws AlreadyRunningException {
    ValidateAllOnUpgrade.startValidationProcess();
  }

  /**
   * Returns whether the last run of this job failed, i.e. a failure reason was recorded
   * or some work items failed.
   */
  public static boolean didLastRunFail() {
    // Uses the same writer status as isWorkPending, so both agree on whether a run exists.
    ProcessStatus writerStatus = ValidateAllOnUpgrade.getWriterStatus();
    if (writerStatus == null) {
      // No recorded run means there is nothing to report as failed.
      return false;
    } else {
      Integer failedOps = writerStatus.getFailedOps();
      // A null failed-op count is treated the same as zero.
      return writerStatus.getFailureReason() != null ||
             failedOps != null && failedOps > 0;
    }
  }

  /**
   * Returns the first line of the reason that the job failed, if it failed.
   */
  public static String getLastRunFailureReason() {
    String reason = PLDependencies.getBatchProcessManager()
        .batchProcessStatus(BatchProcessType.TC_BIZRULESVALIDATOR)
        .getFailureReason();
    if (reason == null) {
      return null;
    }
    try {
      // Only the first line is kept; for example "Timeout\nstack..." yields "Timeout". LineReader
      // accepts \n, \r or \r\n as line ends.
      return new LineReader(new StringReader(reason)).readLine();
    } catch (IOException e) {
      // Reading a StringReader is not expected to fail; rethrowing unchecked keeps the method free
      // of a throws clause.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Builds the display text with the total and invalid rule version counts.
   * Note that this adds a join to the given query.
   */
  public static String getValidationStatusDisplay(Query<RuleVersion> query) {
    // The total must be counted before the join below, because the join changes the caller's query
    // in place and narrows it to invalid versions.
    int countTotal = query.select().getCount();
    // Only versions whose linked validation info has valid set to false match after this point.
    query.join(BizRulesDependencies.getBizRulesVersionController().getRuleLinkInfo())
        .join((ILinkPropertyInfo) RuleValidationInfo.RULE_PROP.get())
        .compare(RuleValidationInfo.VALID_PROP.get(), Relop.Equals, false);

    int countInvalid = query.select().getCount();
    return DisplayKey.get("BizRules.ValidateAll.Count", countTotal, countInvalid);
  }

  private ValidateAllWorkQueueUtil() {

  }
}
