/*
 * Export callback that forwards each exported-rule event to the export/import controller obtained
 * from BizRulesDependencies, inheriting the task key and counter.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.pl.persistence.core.Key;

public class ExportResults extends ExportImportResults implements RuleExportCallback {

  ExportResults(Key taskKey) {
    super(taskKey);
  }

  @Override
  public void ruleExported() {
    BizRulesDependencies.getBizRulesVersionController().getExportImportController().ruleExported();
  }
}
