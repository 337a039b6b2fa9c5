// Stand-in for the host application, not module code: its rule action codes.
package hostapp;

import gw.entity.TypeKey;

import typekey.RuleActionKey;

/**
 * The host application's codes of the rule action typelist.
 */
public class HostRuleActionKeys extends RuleActionKey {
  /** Notify the underwriter, offered for policy rules. */
  public static final RuleActionKey TC_NOTIFYUNDERWRITER =
      new HostRuleActionKeys("NotifyUnderwriter", "Notify underwriter", "Sends a message to the underwriter", 10,
          HostRuleTypes.TC_POLICYRULE);
  /** Refer the policy for review, offered for policy rules. */
  public static final RuleActionKey TC_REFERPOLICY =
      new HostRuleActionKeys("ReferPolicy", "Refer policy", "Refers the policy for review", 20, HostRuleTypes.TC_POLICYRULE);

  protected HostRuleActionKeys(String code, String displayName, String description, int priority, TypeKey... categories) {
    super(code, displayName, description, priority, categories);
  }
}
