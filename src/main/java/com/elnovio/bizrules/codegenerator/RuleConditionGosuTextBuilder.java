/*
 * Validates a rule condition built from ordered condition lines, and passes it to a graph visitor.
 * A condition is empty when none of its lines is non-empty. `validate` reports that case first,
 * then for advanced conditions checks that parentheses balance across the lines, and finally
 * validates the generated Gosu code through the base class.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.RuleCondition;
import entity.RuleConditionLine;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Collections;
import java.util.List;

import typekey.Parentheses;
import typekey.RuleConditionType;

public class RuleConditionGosuTextBuilder extends GosuTextBuilderBase<RuleCondition>
{
  private final RuleCondition _ruleCondition;

  @Override
  public RuleCondition getBean()
  {
    return _ruleCondition;
  }

  @Override
  protected GosuTextBuilder getInternal(RuleCondition ruleCondition)
  {
    return InternalMethods.asRuleConditionInternal(ruleCondition);
  }

  public RuleConditionGosuTextBuilder(RuleCondition ruleCondition) {
    _ruleCondition = ruleCondition;
  }

  @Override
  public boolean isEmpty()
  {
    // A condition with no lines is empty; otherwise the loop returns false at the first non-empty
    // line.
    if (_ruleCondition.getOrderedRuleConditionLines().isEmpty())
      return true;

    for (RuleConditionLine line: _ruleCondition.getOrderedRuleConditionLines())
      if (!InternalMethods.asRuleConditionLineInternal(line).isEmpty())
        return false;
    return true;
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider contextDefinitionProvider)
  {
    // `allMatch` is true on an empty list, so a condition with no lines also gets the
    // EmptyCondition error.
    if (_ruleCondition.getOrderedRuleConditionLines().stream().allMatch(line -> InternalMethods.asRuleConditionLineInternal(line).isEmpty()))
    {
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.EmptyCondition"));
    }

    if (BizRulesLoggerCategory.BIZRULES_VALIDATION.isDebugEnabled())
    {
      BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("Condition code: [{}]", getGosuText());
    }

    // check lines for parens
    final List<RuleConditionLine> lines = _ruleCondition.getOrderedRuleConditionLines();
    // Only advanced conditions carry parentheses, so other types skip straight to code validation.
    if ( _ruleCondition.getType()== RuleConditionType.TC_ADVANCED)
    {
      int bracketBalance = 0;
      for (RuleConditionLine line : lines)
      {
        Parentheses leftParens = line.getLeftParens();
        if (leftParens != null)
          bracketBalance += leftParens.getPriority();
        Parentheses rightParens = line.getRightParens();
        if (rightParens != null)
          bracketBalance -= rightParens.getPriority();
        if (bracketBalance < 0)
          return Collections.singletonList(DisplayKey.get("BizRules.Validation.ConditionParens.UnmatchedRight"));
      }
      if (bracketBalance > 0)
      {
        return Collections.singletonList(DisplayKey.get("BizRules.Validation.ConditionParens.UnmatchedLeft"));
      }
    }

    // Reached only when the condition has content and, if advanced, balanced parentheses.
    return validateGeneratedCode(contextDefinitionProvider);
  }

  @Override
  public void accept(RuleGraphVisitor text)
  {
    text.visit(getBean());
  }

}
