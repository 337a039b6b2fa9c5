// Stand-in for the host application, not module code: its codes of the rule subtype typelist.
package hostapp;

import typekey.Rule;

/**
 * The host application's codes of the rule subtype typelist, one per concrete Rule subtype entity (the code is the
 * entity's name).
 */
public class HostRuleTypes extends Rule {
  /** The subtype of {@code entity.PolicyRule}. */
  public static final Rule TC_POLICYRULE = new HostRuleTypes("PolicyRule", "Policy rule");

  protected HostRuleTypes(String code, String displayName) {
    super(code, displayName);
  }
}
