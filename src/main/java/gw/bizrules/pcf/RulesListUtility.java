/*
 * Enables or disables a batch of rule versions from the rules list. Each version is handled in its
 * own new bundle. A rule with an import in progress is skipped; for every other rule, the latest
 * version is made editable and its availability flag is set and committed. If any rule was
 * skipped, a shared warning message is set after the batch.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.RuleHead;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.transaction.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pcf.api.Location;

import typekey.RuleActionKey;

public class RulesListUtility
{
  private BizRulesPageNavigationSupport _navigationSupport;
  private Map<RuleActionKey, CommandDefinitionUIConfig> _uiConfigs;
  private Location _location;

  public RulesListUtility(BizRulesPageNavigationSupport navigationSupport, Map<RuleActionKey, CommandDefinitionUIConfig> uiConfigs, Location location) {
    _navigationSupport = navigationSupport;
    _uiConfigs = uiConfigs;
    _location = location;
  }

  protected void toggleAvailableToRunField(List<RuleVersion> rulesVersions, boolean toggle) {

    List<RuleVersion> skipList = new ArrayList<>();

    // Each version runs in a separate bundle, so versions handled earlier stay committed even if a
    // later one fails.
    rulesVersions.forEach(ruleversion -> Transaction.runWithNewBundle(bundle -> {
        bundle.add(ruleversion);
        RuleHead head = BizRulesDependencies.getBizRulesVersionController().getRuleHead(ruleversion);
        if ( head.getInProgressImportTaskEntry() != null ) {
          skipList.add(ruleversion);
        }else{
          createDraftAndToggleEnable(ruleversion, toggle);
        }
      }));

     // Only the presence of skipped versions matters; one warning covers any number of them.
     if (!skipList.isEmpty())
       SelectedRulesWarningHelper.showWarning(true, DisplayKey.get("BizRules.RulesPage.EnableDisableImportInProgressError"));
  }

  private RuleDetailsStateHolder createStateHolder(RuleVersion ruleVersion) {
    RuleHead head = BizRulesDependencies.getBizRulesVersionController().getRuleHead(ruleVersion);
    return new RuleDetailsStateHolder(head, _navigationSupport, _uiConfigs, _location);
  }

  /**
   * Commits the bundle of the selected version's rule, so each change is saved per rule rather
   * than at the end of the batch.
   */
  private void createDraftAndToggleEnable(RuleVersion ruleversion, boolean toggle) {
    RuleDetailsStateHolder stateHolder = createStateHolder(ruleversion);
    stateHolder.makeLatestVersionEditable();
    stateHolder.getSelectedVersion().getRule().setAvailableToRun(toggle);
    stateHolder.getSelectedVersion().getRule().getBundle().commit();
  }
}
