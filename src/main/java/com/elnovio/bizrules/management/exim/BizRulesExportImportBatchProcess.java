/*
 * Runs one rule export or import task as a batch process, with the task identified by the Key in
 * args[0]. setup loads the task and gives it this run's process ID if it has none. It then builds
 * the file-based importer or exporter according to the task subclass and wraps every action so
 * that it checks for termination, runs under the required rule permission and counts progress. The
 * process also serves as the callback the importer or exporter reports to, forwarding
 * rule-exported and rule-imported events to the controller.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.management.exim.file.FileBasedRuleExporter;
import com.elnovio.bizrules.management.exim.file.FileBasedRuleImporter;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;
import com.elnovio.pl.system.batchprocessing.MultiPhaseBatchProcess;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleImportTask;

import gw.api.profiler.ProfilerTag;
import gw.api.tools.ProcessID;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import typekey.BatchProcessType;

public class BizRulesExportImportBatchProcess extends MultiPhaseBatchProcess implements RuleExportCallback, RuleImportCallback
{
  private final Key _taskKey;
  private List<BatchProcessActionWrapper> _actions;

  public BizRulesExportImportBatchProcess(Object[] args) {
    super(BatchProcessType.TC_BIZRULESEXPORTIMPORT);

    // args[0] must be a non-null Key; anything else fails here with NullPointerException or
    // ClassCastException.
    _taskKey = Preconditions.checkNotNull((Key)args[0]);
  }

  protected List<BatchProcessAction> setup() throws Exception {
    RuleExportImportTask task = loadTask(ReadOnlyBundle.getSharedInstance());
    if(task.getProcessID() == null) {
      // A task started without a process ID is linked to the current process history ID.
      RuleExportImportTaskStarter.assignProcessIdToExportImportTask(task, new ProcessID(getProcessHistory().getID().getValue()));
    }
    List<BatchProcessAction> actions;
    Boolean isImport;
    if(task instanceof RuleImportTask) {
      actions = createImporter().getActions();
      isImport = true;
    } else if(task instanceof RuleExportTask) {
      actions = createExporter(task.getRuleType().getEntityType()).getActions();
      isImport = false;
    } else {
      throw new UnsupportedOperationException("Unexpected task: " + task);
    }
    // The rule entity type is captured per wrapper so that export actions can check view
    // permission on that subtype.
    _actions = ImmutableList.copyOf(actions.stream()
        .map(action -> new BatchProcessActionWrapper(action, isImport, task.getRuleType().getEntityType()))
        .collect(Collectors.toList()));
    // Must follow the _actions assignment, since refreshOperationsExpected reads that list.
    refreshOperationsExpected();
    return Lists.transform(_actions, BatchProcessAction.class::cast);
  }

  private RuleImporter<?> createImporter() throws IOException {
    return new FileBasedRuleImporter(this);
  }

  private RuleExporter createExporter(IEntityType ruleSubtype) throws IOException {
    return new FileBasedRuleExporter(this, ruleSubtype);
  }

  @Override
  public BizRulesExportImportControllerInternal getExportImportController() {
    return BizRulesDependencies.getBizRulesVersionController().getExportImportController();
  }

  @Override
  public void refreshOperationsExpected() {
    // Wrapper counts are summed as a long and then capped: two actions each reporting
    // Integer.MAX_VALUE sum to about 4.29 billion and are set as Integer.MAX_VALUE.
    long operationsExpected = _actions.stream().mapToLong(BatchProcessActionWrapper::getOperationsExpected).sum();
    setOperationsExpected((int)Math.min(operationsExpected, Integer.MAX_VALUE));
  }

  @Override
  public Key getTaskKey() {
    return _taskKey;
  }

  RuleExportImportTask loadTask(Bundle bundle) {
    // A missing task is reported as an IllegalStateException naming the key's root type and the
    // key.
    RuleExportImportTask bean = (RuleExportImportTask) bundle.loadBean(_taskKey);
    if(bean == null)
    {
      throw new IllegalStateException(_taskKey.getRootType().getName() + ":" + _taskKey + " not found");
    }
    return bean;
  }

  @Override
  public void failIfTerminateRequested() {
    RuleExportImportTask task = loadTask(ReadOnlyBundle.getSharedInstance());
    failIfTerminateRequested(task);
  }

  @Override
  public void failIfTerminateRequested(RuleExportImportTask task) {
    // The run stops when either the batch process itself is asked to terminate or the task has a
    // non-null TerminationRequested.
    if (isTerminateRequested() || task.getTerminationRequested() != null)
    {
      throw new RuntimeException("Terminate requested");
    }
  }

  @Override
  public void ruleImported() {
    getExportImportController().ruleImported();
  }

  @Override
  public void verified(Set<String> changed, Set<String> left, Set<String> right) {

  }

  @Override
  public void ruleExported() {
    getExportImportController().ruleExported();
  }

  private class BatchProcessActionWrapper implements BatchProcessAction {
    private final BatchProcessAction _delegate;
    private final boolean _isImport;
    private final IEntityType _ruleType;

    public BatchProcessActionWrapper(BatchProcessAction delegate, boolean isImport, IEntityType ruleType) {
      _delegate = delegate;
      _isImport = isImport;
      _ruleType = ruleType;
    }

    @Override
    public void act() {
      // Termination is checked before the delegate runs, and the completed count grows only when
      // the delegate returns without throwing.
      Supplier<?> function = () -> {
        failIfTerminateRequested();
        _delegate.act();
        incrementOperationsCompleted();
        return null;
      };
      if(_isImport) {
        RulePermission.IMPORT.withAnyPermissionCheck(getExportImportController().getVersionController(), function);
      } else {
        //export checks view permission on the task's rule subtype
        RulePermission.VIEW.withPermissionCheck(_ruleType, getExportImportController().getVersionController(), function);
      }
    }

    @Override
    public String getDescription() {
      return _delegate.getDescription();
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return _delegate.getProfilerTag();
    }

    /**
     * Each wrapper counts as one operation plus whatever a MultiOperationBatchProcessAction
     * delegate reports: a delegate reporting 10 gives 11, and any other delegate gives 1.
     */
    public int getOperationsExpected() {
      long additionalOperations = (_delegate instanceof MultiOperationBatchProcessAction) ?
          ((MultiOperationBatchProcessAction) _delegate).getOperationExpected() :
          0;
      return (int) Math.min(additionalOperations + 1, Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
      return "SingleOperationAction(" +
          _delegate +
          ')';
    }
  }
}
