// Stand-in for the host application, not module code: its rule context definition codes.
package hostapp;

import typekey.RuleContextDefinitionKey;

/**
 * The host application's codes of the rule context definition typelist.
 */
public class HostRuleContextDefinitionKeys extends RuleContextDefinitionKey {
  /** Rules that look at one policy. */
  public static final RuleContextDefinitionKey TC_POLICY =
      new HostRuleContextDefinitionKeys("Policy", "Policy", "A policy", 10);
  /** Rules that look at a policy and at the policy before its change. */
  public static final RuleContextDefinitionKey TC_POLICYCHANGE =
      new HostRuleContextDefinitionKeys("PolicyChange", "Policy change", "A policy and its previous state", 20);

  protected HostRuleContextDefinitionKeys(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority);
  }
}
