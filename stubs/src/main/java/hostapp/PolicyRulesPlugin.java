// Stand-in for the host application, not module code: its business-rules plugin.
package hostapp;

import entity.Policy;

import gw.bizrules.DefaultBizRulesPlugin;
import gw.bizrules.IRuleAction;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.RuleContextDefinitionBuilder;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.features.IMethodReference;
import gw.lang.reflect.features.IPropertyReference;
import gw.lang.reflect.features.PropertyReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import typekey.TriggeringPointKey;

/**
 * The host application's business-rules plugin: one triggering point with two context definitions (the policy, and
 * the policy with its previous state), two actions, lookup tables, and the feature-visibility lists of the rule editor.
 */
public class PolicyRulesPlugin extends DefaultBizRulesPlugin {
  /** The symbol under which rules see the policy. */
  public static final String POLICY_SYMBOL = "policy";
  /** The symbol under which rules of a policy change see the policy before the change. */
  public static final String PREVIOUS_POLICY_SYMBOL = "previous";
  /**
   * The system property naming the policy properties the application hides from rules (comma-separated): a new
   * version of the application may hide more, which makes the rules that use them invalid.
   */
  public static final String HIDDEN_POLICY_PROPERTIES = "HiddenPolicyProperties";

  private final IRuleContextDefinition _policyContextDefinition;
  private final IRuleContextDefinition _policyChangeContextDefinition;
  private final NotifyUnderwriterAction _notifyUnderwriterAction = new NotifyUnderwriterAction();
  private final ReferPolicyAction _referPolicyAction = new ReferPolicyAction();

  public PolicyRulesPlugin() {
    _policyContextDefinition = new RuleContextDefinitionBuilder()
        .withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol(POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .build();
    _policyChangeContextDefinition = new RuleContextDefinitionBuilder()
        .withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE)
        .withSymbol(POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .withSymbol(PREVIOUS_POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .build();
  }

  @Override
  public Map<TriggeringPointKey, IRuleContextDefinition[]> getTriggeringPointMap() {
    Map<TriggeringPointKey, IRuleContextDefinition[]> map = new LinkedHashMap<>();
    map.put(HostTriggeringPointKeys.TC_POLICYSAVED, new IRuleContextDefinition[]{_policyContextDefinition, _policyChangeContextDefinition});
    return map;
  }

  @Override
  public Set<IRuleAction> getRuleActions() {
    return new LinkedHashSet<>(List.of(_notifyUnderwriterAction, _referPolicyAction));
  }

  @Override
  public Set<IPropertyReference> getBlackListedProperties() {
    Set<IPropertyReference> hidden = new HashSet<>();
    for (String name : System.getProperty(HIDDEN_POLICY_PROPERTIES, "").split(",")) {
      if (!name.isEmpty()) {
        hidden.add(new PropertyReference<>(TypeSystem.get(Policy.class), name));
      }
    }
    return hidden;
  }

  @Override
  public Map<IMethodReference, String> getWhiteListedMethods() {
    return Collections.emptyMap();
  }

  /** The application offers lookup tables ({@link PremiumRateLookupPlugin}). */
  @Override
  public boolean isLookupEnabled() {
    return true;
  }

  @Override
  public Set<IMethodReference> getBlackListedMethods() {
    // equals, hashCode and toString of the primitive types, as the default plugin lists them
    return new HashSet<>(_blackListedMethods);
  }

  /** The action, to read what it received. */
  public NotifyUnderwriterAction getNotifyUnderwriterAction() {
    return _notifyUnderwriterAction;
  }

  /** The referral action, to read what it received. */
  public ReferPolicyAction getReferPolicyAction() {
    return _referPolicyAction;
  }
}
