package gw.bizrules;

import entity.Rule;
import entity.RuleCommandDefinition;

import java.util.List;

import manifold.internal.runtime.Bootstrap;

/**
 * Static methods over RuleCommandDefinition. The static block runs Bootstrap.init before first
 * use.
 */
public class GWRuleCommandDefinitionEnhancement {
  private static RuleCommandDefinition ENHANCED$TYPE;

  static {
    Bootstrap.init();
  }

  public static Integer getSequenceNumber(RuleCommandDefinition ruleCommandDefinition) {
    /**
    * This returns the one-based position of a command definition within the set of command definitions for its parent rule.
    */
    Rule rule = ruleCommandDefinition == null ? null : ruleCommandDefinition.getRule();
    List<RuleCommandDefinition> ruleCommandDefinitions = rule == null ? null : rule.getOrderedRuleCommandDefinitions();
    if (ruleCommandDefinitions == null) {
      return null;
    }
    int idx = ruleCommandDefinitions.indexOf(ruleCommandDefinition);
    // One-based: the first command gives 1. A command not in the list gives -1 + 1 = 0.
    return idx + 1;
  }
}
