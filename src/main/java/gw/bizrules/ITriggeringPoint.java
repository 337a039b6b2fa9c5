package gw.bizrules;

import entity.RuleVersion;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import typekey.RuleContextDefinitionKey;
import typekey.TriggeringPointKey;

/**
 * An object that can trigger rules and generate the contexts they require.
 */
public interface ITriggeringPoint
{
  /**
   * BizRulesComponentMapper.isSupportedContextForTriggeringPoint answers from its own registration
   * for this key, not from supportedContexts.
   */
  TriggeringPointKey getKey();

  /**
   * @return all the rule context definition keys that are supported by this triggering point.
   */
  Set<RuleContextDefinitionKey> supportedContexts();

  /**
   * Generates a list of {@link IRuleContext} to be evaluated by the BizRules Engine for the given context definition.
   * @return a list of contexts to be evaluated.
   */
  List<IRuleContext> generateContexts(RuleContextDefinitionKey contextDefinitionKey);

  /**
   * Allows the Application to specify filtering criteria for selecting which rules should be run.
   *
   * @return A predicate object used to filter specified rules
   */
  Predicate<RuleVersion> getRuleApplicabilityPredicate();
}
