// Stand-in for the host application, not module code: its business-rules plugin.
package hostapp;

import gw.bizrules.DefaultBizRulesPlugin;
import gw.bizrules.IRuleAction;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.RuleContextDefinitionBuilder;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.features.IMethodReference;
import gw.lang.reflect.features.IPropertyReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import typekey.TriggeringPointKey;

/**
 * The host application's business-rules plugin: one triggering point with one context definition (the policy), one
 * action, and the feature-visibility lists of the rule editor.
 */
public class PolicyRulesPlugin extends DefaultBizRulesPlugin {
  /** The symbol under which rules see the policy. */
  public static final String POLICY_SYMBOL = "policy";

  private final IRuleContextDefinition _policyContextDefinition;
  private final NotifyUnderwriterAction _notifyUnderwriterAction = new NotifyUnderwriterAction();

  public PolicyRulesPlugin() {
    _policyContextDefinition = new RuleContextDefinitionBuilder()
        .withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol(POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .build();
  }

  @Override
  public Map<TriggeringPointKey, IRuleContextDefinition[]> getTriggeringPointMap() {
    Map<TriggeringPointKey, IRuleContextDefinition[]> map = new LinkedHashMap<>();
    map.put(HostTriggeringPointKeys.TC_POLICYSAVED, new IRuleContextDefinition[]{_policyContextDefinition});
    return map;
  }

  @Override
  public Set<IRuleAction> getRuleActions() {
    return Collections.singleton(_notifyUnderwriterAction);
  }

  @Override
  public Set<IPropertyReference> getBlackListedProperties() {
    return Collections.emptySet();
  }

  @Override
  public Map<IMethodReference, String> getWhiteListedMethods() {
    return Collections.emptyMap();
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
}
