package com.elnovio.bizrules.management.exim;

import entity.RuleImportTask;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.lang.Blob;
import gw.pl.persistence.core.Bundle;

import typekey.Rule;

/**
 * Starts an import: creates a {@link RuleImportTask} holding the bytes of the rules file, then runs the import
 * (as a batch process, or synchronously for the caller to drive).
 */
class RuleImportTaskStarter extends RuleExportImportTaskStarter<RuleImportTask> {
  private final String _fileName;
  private final byte[] _data;
  private final Rule _ruleSubtypeTypekey;

  /**
   * @param fileName the name of the uploaded file, for the log
   * @param data the content of the rules file
   * @param ruleSubtypeTypekey the rule type recorded on the task until the import publishes the imported one
   */
  RuleImportTaskStarter(String fileName, byte[] data, Rule ruleSubtypeTypekey) {
    _fileName = fileName;
    _data = data;
    _ruleSubtypeTypekey = ruleSubtypeTypekey;
  }

  @Override
  protected Rule getRuleSubtypeTypekey() {
    return _ruleSubtypeTypekey;
  }

  @Override
  protected RuleImportTask newTaskInstance(Bundle bundle) {
    return new RuleImportTask(bundle);
  }

  @Override
  protected void init(RuleImportTask task) {
    task.setData(new Blob(_data));
  }

  @Override
  protected void afterCreated(RuleImportTask task) {
    BizRulesLoggerCategory.BIZRULES_IMPORT.info("Initiated rules import from {} ({} bytes), task id: {}",
        _fileName, _data.length, task.getID());
  }

  @Override
  protected String getDisplayName(RuleImportTask task) {
    return DisplayKey.get("BizRules.Import");
  }
}
