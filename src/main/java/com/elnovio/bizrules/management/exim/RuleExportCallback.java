package com.elnovio.bizrules.management.exim;

/**
 * Interface for the export results callback.
 */
public interface RuleExportCallback extends RuleExportImportCallback {
  /**
   * Called after a rule has been exported, once for each Rule that is exported.
   */
  public void ruleExported();
}
