package com.elnovio.bizrules.management.exim;

import java.util.Set;

/**
 * Adds import progress and verification notifications to the callback shared by export and import.
 */
public interface RuleImportCallback extends RuleExportImportCallback
{
  /**
   * Callback triggered when a rule is imported
   */
  void ruleImported();

  /**
   * Notify the callback that the verification completes
   *
   * @param rulesToImport        The set of rules to import after verification
   * @param datamodelMismatch    Changed rules since datamodel checksum changed
   * @param checksumMismatch     The set of rules cannot be imported because their checksum cannot be verified
   */
  void verified( Set<String> rulesToImport, Set<String> datamodelMismatch, Set<String> checksumMismatch );
}
