/*
 * Starts the business-rules validator batch process after an upgrade or backout, and tracks it
 * through one BizRulesValidatorStatus row. Each upgrade callback replaces that row with a new one
 * holding the local configuration fingerprint and no process id. On startup, or after a backout,
 * the process starts only if the stored fingerprint matches the local one and no process id is
 * recorded; the started process's history key is then written into the row. readStatus and
 * updatePID expect exactly one row, so recordAPIChange must have run before either of them.
 */
package com.elnovio.bizrules.validator;

import com.google.common.base.Preconditions;
import com.elnovio.pl.system.database.query.DeleteBuilder;
import com.elnovio.pl.system.database.query.InsertBuilder;
import com.elnovio.pl.system.database.query.UpdateBuilder;
import com.elnovio.pl.system.database.upgrade.callback.UpgradeListener;
import com.elnovio.pl.system.database.upgrade.rolling.LocalConfigurationProvider;
import com.elnovio.pl.system.dependency.ImInUrData;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.dependency.Startable;
import com.elnovio.pl.system.exception.AlreadyRunningException;
import com.elnovio.pl.system.exception.TransactionException;
import com.elnovio.pl.system.transaction.SystemServiceTransaction;

import entity.BizRulesValidatorStatus;
import entity.ProcessHistory;

import gw.api.database.Queries;
import gw.api.tools.ProcessID;
import gw.api.webservice.maintenanceTools.ProcessStatus;
import gw.bizrules.BizRulesLoggerCategory;
import gw.pl.persistence.core.Key;

import typekey.BatchProcessType;

public class ValidateAllOnUpgrade implements UpgradeListener, Startable, ImInUrData {

  private static final ValidateAllOnUpgrade INSTANCE = new ValidateAllOnUpgrade();

  public static ValidateAllOnUpgrade getInstance() {
    return INSTANCE;
  }

  ValidateAllOnUpgrade() {
  }

  public void start() throws Exception {
    if (shouldValidateAllOnStartup()) {
      startValidationProcessWithHandlingForAlreadyRunningException();
    }
  }

  /**
   * An already running process is only logged at debug, so a second start request does not make
   * startup or backout fail.
   */
  void startValidationProcessWithHandlingForAlreadyRunningException() {
    try {
      startValidationProcess();
    } catch (AlreadyRunningException e) {
      BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("Attempt to start validate-all process failed because it is already running");
    }
  }

  public static ProcessID startValidationProcess() throws AlreadyRunningException {
    ProcessID processID =
        PLDependencies.getBatchProcessManager().startBatchProcess(BatchProcessType.TC_BIZRULESVALIDATOR);
    // Writing the id makes shouldValidateAllOnStartup false until the next upgrade callback
    // replaces the row.
    updatePID(new Key(ProcessHistory.TYPE.get(), processID.getPid()));
    return processID;
  }

  public void stop() throws Exception {
  }

  /**
   * Returns null when no validation process has been recorded in the status row.
   */
  public static ProcessStatus getWriterStatus() {
    Long pid = readStatus().getValidatePID();
    return pid == null
        ? null
        : PLDependencies.getBatchProcessManager().batchProcessStatus(new ProcessID(pid));
  }

  public void fullUpgradeDatabaseWorkDone() {
    recordAPIChange();
  }

  public void rollingUpgradeDatabaseWorkDone() {
    recordAPIChange();
  }

  public void backoutDatabaseWorkDone() {
    recordAPIChange();
    // Right after recordAPIChange the row holds the local fingerprint and no process id, so this
    // check is expected to pass.
    Preconditions.checkState(shouldValidateAllOnStartup(), "New API should trigger validate all");
    startValidationProcessWithHandlingForAlreadyRunningException();
  }

  /**
   * Record to the database that the API has been changed.
   */
  void recordAPIChange() {
    try {
      // The delete and the insert run in one transaction, so the table goes straight from the old
      // row to the new one.
      ServerDependencies.getTransactionManager().execute(new SystemServiceTransaction(() -> {
        deleteAllConfigs();
        insertNewConfig(getLocalConfigurationFingerprint());
      }));
    } catch (TransactionException e) {
      throw new RuntimeException(e);
    }
  }

  String getLocalConfigurationFingerprint() {
    return LocalConfigurationProvider.getLocalConfigurationProvider().getConfigurationFingerprint();
  }

  /**
   * True only when the stored fingerprint equals the local one and no validation process has been
   * started for it yet.
   */
  boolean shouldValidateAllOnStartup() {
    BizRulesValidatorStatus status = readStatus();
    return status.getConfigFP().equals(getLocalConfigurationFingerprint())
           && status.getValidatePID() == null;
  }

  static void deleteAllConfigs() {
    new DeleteBuilder(BizRulesValidatorStatus.TYPE.get())
        .execute();
  }

  static void insertNewConfig(String configFingerprint) {
    new InsertBuilder(BizRulesValidatorStatus.TYPE.get())
        .mapColumn(BizRulesValidatorStatus.CONFIGFP_PROP.get(), configFingerprint)
        .execute();
  }

  static void updatePID(Key processHistoryID) {
    int numRows = new UpdateBuilder(BizRulesValidatorStatus.TYPE.get())
        .set(BizRulesValidatorStatus.VALIDATEPID_PROP.get(), processHistoryID.getValue())
        .execute();
    // Any count other than one means the single-row invariant of the status table no longer holds.
    if (numRows != 1) {
      throw new AssertionError("Expected to update exactly one row, but was: " + numRows);
    }
  }

  static BizRulesValidatorStatus readStatus() {
    // No row gives null here, which is turned into an error below.
    BizRulesValidatorStatus status = Queries.createQuery(BizRulesValidatorStatus.TYPE.get()).select().getAtMostOneRow();
    if (status == null) {
      throw new AssertionError("Expected status to be created");
    }
    return status;
  }


}
