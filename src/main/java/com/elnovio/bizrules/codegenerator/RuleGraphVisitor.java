/*
 * Declares one visit overload per element type of a rule graph: conditions, condition lines,
 * variables, command definitions and parameters, and each kind of expression fragment. Elements
 * hand a visitor to their accept method, which calls the matching overload. The self-bounded
 * parameter T lets each implementation return its own type, so one visitor instance can be carried
 * through a traversal and then queried for its result.
 */
package com.elnovio.bizrules.codegenerator;

import entity.CodeExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.DateExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleVariable;
import entity.SumExpressionFragment;
import entity.TypeKeyExpressionFragment;

/**
 * Visitor over the elements of the rule graph (conditions, condition lines, variables,
 * expression fragments and command definitions).
 *
 * @param <T> The type of the visitor returned by each visit method
 */
public interface RuleGraphVisitor<T extends RuleGraphVisitor<T>> {

  /**
   * Each overload returns a T, normally the visitor itself, so an implementation can keep its
   * state across the whole traversal.
   */
  T visit(CodeExpressionFragment codeExpressionFragment);

  T visit(GosuTemplateExpressionFragment gosuTemplateExpressionFragment);

  T visit(ContainsExpressionFragment containsExpressionFragment);

  T visit(SumExpressionFragment sumExpressionFragment);

  T visit(CountExpressionFragment countExpressionFragment);

  T visit(RuleCondition ruleCondition);

  T visit(RuleConditionLine ruleConditionLine);

  T visit(RuleVariable ruleVariable);

  T visit(ListExpressionFragment listExpressionFragment);

  T visit(DateExpressionFragment dateExpressionFragment);

  T visit(PropertyReferenceExpressionFragment propertyReferenceExpressionFragment);

  T visit(TypeKeyExpressionFragment typeKeyExpressionFragment);

  T visit(RuleCommandDefinition ruleCommandDefinition);

  T visit(RuleCommandParameter ruleCommandParameter);

  T visit(LookupExpressionFragment lookupExpressionFragment);
}
