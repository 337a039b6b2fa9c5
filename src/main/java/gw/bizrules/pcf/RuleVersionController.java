/*
 * Checks whether a rule's name clashes with other rules by querying head rule versions, and can
 * open the details popup for the first clash found. The version controller comes from the
 * navigation support and is cast to its internal form to build the query.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.Query;
import gw.api.database.Relop;

public class RuleVersionController {
  private final BizRulesPageNavigationSupport _navigationSupport;

  public RuleVersionController(BizRulesPageNavigationSupport navigationSupport) {
    _navigationSupport = navigationSupport;
  }

  public boolean isRuleNameUnique(RuleVersion ruleVersion) {
    return queryRuleVersionsWithSameName(ruleVersion).isEmpty();
  }

  public void pushRulesWithSameNamePopup(RuleVersion ruleVersion) {
    // Opens the popup only when a clash exists; with none, nothing happens.
    RuleVersion firstRuleVersion = queryRuleVersionsWithSameName(ruleVersion).getFirstResult();
    if (firstRuleVersion != null) {
      _navigationSupport.pushRuleVersionDetailsPopup(firstRuleVersion, false);
    }
  }

  private IQueryBeanResult<RuleVersion> queryRuleVersionsWithSameName(RuleVersion ruleVersion) {
    BizRulesVersionControllerInternal controller = getController();

    Query<RuleVersion> headVersionsQuery = controller.createHeadVersionsQuery();

    // Matches head versions of rules with the same name, then excludes every version that shares
    // this rule's global ID, so a rule never clashes with itself.
    headVersionsQuery.join(controller.getRuleLinkInfo()).compare(Rule.NAME_PROP.get(), Relop.Equals, ruleVersion.getRule().getName());

    headVersionsQuery.compare(RuleVersion.GLOBALRULEID_PROP.get(), Relop.NotEquals, ruleVersion.getGlobalRuleID());
    
    return headVersionsQuery.select();
  }

  private BizRulesVersionControllerInternal getController() {
    return (BizRulesVersionControllerInternal) _navigationSupport.getVersionController();
  }
}
