// Stand-in for the host application, not module code: its navigation between the rule pages.
package hostapp;

import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.bizrules.IBizRulesPlugin;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.pcf.BizRulesPageNavigationSupport;
import gw.bizrules.pcf.RuleExportImportPageHelper;
import gw.plugin.Plugins;

import java.util.ArrayList;
import java.util.List;

import typekey.Rule;
import typekey.RuleImportSide;

/**
 * The host application's navigation between the rule pages: it gives the pages the application's version
 * controller, and records each page or popup the pages go to (as "name(argument, ...)"), oldest first.
 */
public class PolicyRulesPageNavigation implements BizRulesPageNavigationSupport {
  private final BizRulesVersionController _versionController;
  private final List<String> _visited = new ArrayList<>();

  public PolicyRulesPageNavigation(BizRulesVersionController versionController) {
    _versionController = versionController;
  }

  /** The pages and popups gone to so far. */
  public List<String> getVisited() {
    return new ArrayList<>(_visited);
  }

  private void visit(String page, Object... arguments) {
    StringBuilder visit = new StringBuilder(page).append('(');
    for (int i = 0; i < arguments.length; i++) {
      visit.append(i == 0 ? "" : ", ").append(arguments[i]);
    }
    _visited.add(visit.append(')').toString());
  }

  @Override
  public BizRulesVersionController getVersionController() {
    return _versionController;
  }

  @Override
  public void pushRuleVersionDetailsPopup(RuleVersion ruleVersion, boolean edit) {
    visit("RuleVersionDetailsPopup", ruleVersion, edit);
  }

  @Override
  public void goToCreateRulePage() {
    visit("CreateRulePage");
  }

  @Override
  public void goToCreateRulePage(Rule ruleType) {
    visit("CreateRulePage", ruleType.getCode());
  }

  @Override
  public void goToCloneRulePage(entity.Rule rule) {
    visit("CloneRulePage", rule.getName());
  }

  @Override
  public void goToRulesListPage() {
    visit("RulesListPage");
  }

  @Override
  public void goToRulesListPage(Rule ruleType) {
    visit("RulesListPage", ruleType.getCode());
  }

  @Override
  public void pushRuleComparisonPopup(RuleImportTaskEntry importTaskEntry, RuleExportImportPageHelper ruleExportImportPageHelper) {
    visit("RuleComparisonPopup", importTaskEntry);
  }

  @Override
  public void pushRuleComparisonEditPopup(RuleImportTaskEntry importTaskEntry, RuleExportImportPageHelper ruleExportImportPageHelper, RuleImportSide side) {
    visit("RuleComparisonEditPopup", importTaskEntry, side.getCode());
  }

  @Override
  public void goToExportImportStatusPage() {
    visit("ExportImportStatusPage");
  }

  @Override
  public void gotoCreateLookupPage() {
    visit("CreateLookupPage");
  }

  @Override
  public boolean shouldDisplayCreateLookupButton() {
    return Plugins.get(IBizRulesPlugin.class).isLookupEnabled();
  }
}
