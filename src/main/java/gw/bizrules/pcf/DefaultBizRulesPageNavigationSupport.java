/*
 * Navigation support whose page and popup methods mostly throw UnsupportedOperationException.
 * gotoCreateLookupPage does nothing instead of throwing. Only shouldDisplayCreateLookupButton
 * gives a real answer, which it takes from the registered IBizRulesPlugin.
 */
package gw.bizrules.pcf;

import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.bizrules.IBizRulesPlugin;
import gw.bizrules.management.BizRulesVersionController;
import gw.plugin.Plugins;

import typekey.Rule;
import typekey.RuleImportSide;

public class DefaultBizRulesPageNavigationSupport implements BizRulesPageNavigationSupport {

  @Override
  public BizRulesVersionController getVersionController() {
    // Because this throws, DefaultRuleDetailsStateHolder.getExecutionStatus fails when given this
    // support and the rule head exists.
    throw new UnsupportedOperationException();
  }

  @Override
  public void pushRuleVersionDetailsPopup(RuleVersion version, boolean importing) {
    throw new UnsupportedOperationException();

  }

  @Override
  public void goToCreateRulePage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void goToCreateRulePage(Rule ruleTypeRef) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void goToCloneRulePage( entity.Rule ruleToClone ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void goToRulesListPage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void goToRulesListPage(Rule ruleTypeRef) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void pushRuleComparisonPopup(RuleImportTaskEntry importEntry, RuleExportImportPageHelper importHelper) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void pushRuleComparisonEditPopup(RuleImportTaskEntry importEntry, RuleExportImportPageHelper importHelper, RuleImportSide chosenSide) {
    throw new UnsupportedOperationException();

  }

  @Override
  public void goToExportImportStatusPage() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns without effect, unlike the other navigation methods here.
   */
  @Override
  public void gotoCreateLookupPage() {
  }

  @Override
  public boolean shouldDisplayCreateLookupButton() {
    // Looks the plugin up on every call, so the answer follows the plugin's current lookup
    // setting.
    return Plugins.get(IBizRulesPlugin.class).isLookupEnabled();
  }

}
