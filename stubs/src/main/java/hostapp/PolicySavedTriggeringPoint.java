// Stand-in for the host application, not module code: the triggering point it fires when a policy is saved.
package hostapp;

import entity.Policy;
import entity.RuleVersion;

import gw.bizrules.IRuleContext;
import gw.bizrules.ITriggeringPoint;
import gw.bizrules.context.RuleContextBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import typekey.RuleContextDefinitionKey;
import typekey.TriggeringPointKey;

/**
 * The host application's triggering point: a policy was saved. It offers one context, the policy.
 */
public class PolicySavedTriggeringPoint implements ITriggeringPoint {
  private final Policy _policy;

  public PolicySavedTriggeringPoint(Policy policy) {
    _policy = policy;
  }

  @Override
  public TriggeringPointKey getKey() {
    return HostTriggeringPointKeys.TC_POLICYSAVED;
  }

  @Override
  public Set<RuleContextDefinitionKey> supportedContexts() {
    return Collections.singleton(HostRuleContextDefinitionKeys.TC_POLICY);
  }

  @Override
  public List<IRuleContext> generateContexts(RuleContextDefinitionKey contextDefinitionKey) {
    return Collections.singletonList(new RuleContextBuilder()
        .forContextDefinitionKey(contextDefinitionKey)
        .withSymbol(PolicyRulesPlugin.POLICY_SYMBOL, _policy)
        .build());
  }

  @Override
  public Predicate<RuleVersion> getRuleApplicabilityPredicate() {
    return version -> true;
  }
}
