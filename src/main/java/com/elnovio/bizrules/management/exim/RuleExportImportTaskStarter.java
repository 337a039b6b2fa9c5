package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.query.DeleteBuilder;
import com.elnovio.pl.system.database.query.UpdateBuilder;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.exception.AlreadyRunningException;
import com.elnovio.pl.system.exception.TransactionException;
import com.elnovio.pl.system.transaction.ActiveUserTransaction;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.RuleExportImportTask;

import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.tools.ProcessID;
import gw.bizrules.BizRulesLoggerCategory;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import java.io.Serializable;

import typekey.BatchProcessType;
import typekey.Rule;

/**
 * Starts a new top-level task for export or import.
 * @param <T> Subclass of RuleExportImportTask
 */
abstract class RuleExportImportTaskStarter<T extends RuleExportImportTask> {

  public RuleExportImportTaskStarter() {}

  /**
   * Creates the task and runs {@link #afterCreated} without starting a batch process.
   *
   * @return The created task.
   */
  final T startSynchronousOperation() {
    // No batch process is started and no process ID is written. The task has already been saved by
    // create(), so a failure in afterCreated leaves it in the database.
    T task = create();
    afterCreated(task);
    return task;
  }

  /**
   * Starts a task, creating an entity to record its parameters and progress (where applicable) and starting an async
   * process to do the actual work.
   * @return The newly created task.
   * @throws UserDisplayableException The task could not be started.
   */
  public final T startBatchProcess() {
    // create() saves the task in its own bundle first, because the batch process receives only the
    // task ID and must be able to load it.
    T task = create();
    // Taken before the try so the error messages below can name the task even when afterCreated
    // fails.
    String displayName = getDisplayName(task);

    ProcessID processId;
    try {
      afterCreated(task);
      processId = PLDependencies.getBatchProcessManager().startBatchProcess(BatchProcessType.TC_BIZRULESEXPORTIMPORT, new Serializable[] { task.getID() });
    }
    catch (Throwable t) {
      // A failure during cleanup is attached as suppressed, so the original cause stays the one
      // thrown.
      try {
        handleFailure(task);
      }
      catch (Throwable t2) {
        t.addSuppressed(t2);
      }

      // A UserDisplayableException is rethrown unchanged. AlreadyRunningException becomes a
      // message naming the task, and anything else is logged and wrapped.
      if (t instanceof UserDisplayableException) {
        throw (UserDisplayableException) t;
      }

      if (t instanceof AlreadyRunningException) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.ExportImport.AlreadyRunning", displayName), t);
      }

      BizRulesLoggerCategory.BIZRULES.warn("Export/Import failed to start", t);
      throw new UserDisplayableException(DisplayKey.get("BizRules.ExportImport.FailedToStart", displayName), t);
    }

    assignProcessIdToExportImportTask(task, processId);
    // The task is loaded again so the result includes the process ID, which was written by a bulk
    // update rather than through the bean.
    return loadTask(task.getID());
  }

  protected abstract Rule getRuleSubtypeTypekey();

  /**
   * Creates a new RuleExportImportTask in a new bundle, records its start time, starting user and rule type,
   * and initializes it with inputs.
   * @return The newly created task.
   */
  protected T create() {
    // The lambda cannot assign a local variable, so the task is passed out through a reference.
    MutableReference<T> taskRef = new MutableReference<>();

    Transaction.runWithNewBundle(bundle -> {
      T task = newTaskInstance(bundle);
      task.setStartTime(PLDependencies.getSystemClock().getDateTime());
      task.setStartedBy(PLDependencies.getCommonDependencies().getCurrentUser());
      InternalMethods.asRuleExportImportTaskInternal(task).setRuleType(getRuleSubtypeTypekey());

      // init runs inside the creating bundle, so its changes are saved together with the task.
      init(task);
      taskRef.set(task);
    });

    return taskRef.get();
  }

  private void handleFailure(T task) throws TransactionException {
    // The creating bundle has already been committed, so the cleanup runs in a transaction of its
    // own as the active user.
    ServerDependencies.getTransactionManager().execute(new ActiveUserTransaction() {
      @Override
      public void run() throws Exception {
        RuleExportImportTaskStarter.this.cleanup(task);
      }
    });
  }

  /**
   * Creates the actual task entity instance.
   * @param bundle The bundle in which to create it.
   * @return The newly created instance.
   */
  protected abstract T newTaskInstance(Bundle bundle);

  /**
   * Loads the task from the database.
   *
   * @param id The ID of the task.
   */
  private T loadTask(Key id) {
    // Unchecked cast; the ID must belong to a task of type T.
    return (T) ReadOnlyBundle.getSharedInstance().loadBean(id);
  }

  static void assignProcessIdToExportImportTask(RuleExportImportTask task, ProcessID processID) {
    UpdateBuilder updateBuilder = new UpdateBuilder(RuleExportImportTask.TYPE.get());
    // Updates the row by ID without going through the bean, so task objects already held in memory
    // do not show the new process ID.
    updateBuilder.getQuery().compare(RuleExportImportTask.ID_PROP.get(), Relop.Equals, task.getID());
    updateBuilder.set(RuleExportImportTask.BATCHPROCESSID_PROP.get(), processID.getPid());
    updateBuilder.execute();
  }

  /**
   * Gets the display name of the task.
   * @param task The task.
   * @return The display name.
   */
  protected abstract String getDisplayName(T task);

  /**
   * Performs initialization of the task just before it's saved and its process started.
   * @param task The task to initialize.
   */
  protected void init(T task) {
    // do nothing
  }

  /**
   * Performed after the task is created and saved, but before the process id is written back and
   * the export/import process is started.
   * @param task The task.
   */
  protected void afterCreated(T task) {
    // do nothing
  }

  /**
   * Deletes the task after a failed attempt to start.
   * @param task The task.
   */
  protected void cleanup(T task) {
    DeleteBuilder deleteBuilder = new DeleteBuilder(RuleExportImportTask.TYPE.get());
    deleteBuilder.getQuery().compare(RuleExportImportTask.ID_PROP.get(), Relop.Equals, task.getID());
    deleteBuilder.execute();
  }
}
