// Stand-in for the host application, not module code: the rule factory of its create-rule page.
package hostapp;

import entity.PolicyRule;

import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.pcf.AbstractRuleFactory;

/**
 * The factory the application's create-rule page uses for policy rules: a new rule runs when a policy is saved and
 * looks at the policy.
 */
public class PolicyRuleFactory extends AbstractRuleFactory<PolicyRule> {

  public PolicyRuleFactory(BizRulesVersionController versionController) {
    super(versionController, PolicyRule.TYPE);
  }

  @Override
  protected void initNewRule(PolicyRule rule) {
    rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
    rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
  }
}
