package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.RuleExportImportTask;

import gw.pl.persistence.core.Key;

/**
 * This is the superinterface for special callbacks used by Import and Export. Used to monitor a
 * Task and track the number of operations that need to be performed and those that have been finished.
 */
public interface RuleExportImportCallback {
  void failIfTerminateRequested();

  void failIfTerminateRequested(RuleExportImportTask task);

  void refreshOperationsExpected();

  int incrementOperationsCompleted();

  Key getTaskKey();

  /**
   * The default ignores any state of the callback and always goes to the export/import controller
   * of the global version controller.
   */
  default BizRulesExportImportControllerInternal getExportImportController(){
    return BizRulesDependencies.getBizRulesVersionController().getExportImportController();
  }

}
