/*
 * Declares the navigation callbacks that business-rule pages rely on: rule version, comparison and
 * edit popups, and the create, clone, list, export/import status and lookup pages. It also exposes
 * the version controller. The validation and execution info modes are "default" unless an
 * implementation overrides them.
 */
package gw.bizrules.pcf;

import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.bizrules.management.BizRulesVersionController;

import typekey.Rule;
import typekey.RuleImportSide;

public interface BizRulesPageNavigationSupport {
  BizRulesVersionController getVersionController();

  void pushRuleVersionDetailsPopup(RuleVersion ruleVersion, boolean edit);

  void goToCreateRulePage();

  void goToCreateRulePage(Rule ruleType);
  
  void goToCloneRulePage(entity.Rule rule);

  void goToRulesListPage();

  void goToRulesListPage(Rule ruleType);

  void pushRuleComparisonPopup(RuleImportTaskEntry importTaskEntry, RuleExportImportPageHelper ruleExportImportPageHelper);
  
  void pushRuleComparisonEditPopup(RuleImportTaskEntry importTaskEntry, RuleExportImportPageHelper ruleExportImportPageHelper, RuleImportSide side);

  void goToExportImportStatusPage();

  default String getValidationInfoMode() { return "default"; }

  default String getExecutionInfoMode() { return "default"; }

  void gotoCreateLookupPage();

  boolean shouldDisplayCreateLookupButton();
}
