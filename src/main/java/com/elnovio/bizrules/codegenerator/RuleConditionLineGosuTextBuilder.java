/*
 * Validates one condition line, meaning its left operand, operator and right operand plus, for
 * advanced conditions, its parentheses and boolean operator, and passes it to a graph visitor. A
 * line is empty when every part is empty, and empty lines validate with no errors. `validate`
 * checks the required parts in order, then renders the line's Gosu code with a
 * `RuleGosuTextBuilder`. It runs the type validator on the line and, if that passes, compiles the
 * rendered code with the shared `BizRulesValidator` against the provider's context.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.collect.ImmutableSet;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.RuleTypeValidator;

import entity.ExpressionFragment;
import entity.RuleConditionLine;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import typekey.RuleConditionType;
import typekey.RuleOperator;

public class RuleConditionLineGosuTextBuilder extends GosuTextBuilderBase<RuleConditionLine>
{
  private final RuleConditionLine _ruleConditionLine;
  /**
   * Created per line, over a new `ContextDefinitionAwareCompiler`.
   */
  private final RuleTypeValidator _ruleTypeValidator;

  public RuleConditionLineGosuTextBuilder(RuleConditionLine line)
  {
    _ruleConditionLine = line;
    _ruleTypeValidator = new RuleTypeValidator(new ContextDefinitionAwareCompiler());
  }

  @Override
  public RuleConditionLine getBean()
  {
    return _ruleConditionLine;
  }

  @Override
  protected GosuTextBuilder getInternal(RuleConditionLine ruleConditionLine)
  {
    return InternalMethods.asRuleConditionLineInternal(ruleConditionLine);
  }

  @Override
  public boolean isEmpty()
  {
    // All four parts must be blank; a line with only an operator chosen, for instance, is not
    // empty and fails the left-operand check in `validate`.
    return isOperandEmpty(_ruleConditionLine.getLeftOperand()) && _ruleConditionLine.getOperator() == null && isOperandEmpty(_ruleConditionLine.getRightOperand()) && hasNoOperatorAndParensorNotAdvancedCondition();
  }
  /**
   * True when the condition is not advanced, or when the line has no parentheses and either no boolean operator
   * or is the first line of the condition.
   */
  private boolean hasNoOperatorAndParensorNotAdvancedCondition()
  {
    // Parentheses and the boolean operator only matter for advanced conditions, so other types
    // ignore them.
    if(_ruleConditionLine.getRuleCondition().getType() != RuleConditionType.TC_ADVANCED)
      return true;

    // A boolean operator on the first line is ignored because nothing precedes it to combine with.
    // For example, a first line holding only AND still counts as empty, while the same line in
    // second place does not.
    return _ruleConditionLine.getLeftParens() == null && _ruleConditionLine.getRightParens() == null && (_ruleConditionLine.getBooleanOperator() == null ||
        _ruleConditionLine.getRuleCondition().getOrderedRuleConditionLines().get(0).equals(_ruleConditionLine));
  }

  @Override
  public void accept(RuleGraphVisitor text)
  {
    text.visit(getBean());
  }

  /**
   * These operators test only the left operand, so no right operand is required with them.
   */
  private static final Set<RuleOperator> NO_RHS_OPERATORS = ImmutableSet.of(
    RuleOperator.TC_ISTRUE, RuleOperator.TC_ISFALSE, RuleOperator.TC_HASAVALUE, RuleOperator.TC_HASNOVALUE
  );

  public static boolean isNoRHSRequiredOperator(RuleConditionLine line)
  {
    // A null operator is simply not contained in the set, so this returns false.
    return NO_RHS_OPERATORS.contains(line.getOperator());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider)
  {
    // Blank lines are skipped without error; a condition made entirely of blank lines is rejected
    // by the condition itself.
    if(isEmpty())
      return Collections.emptyList();

    if(isOperandEmpty(_ruleConditionLine.getLeftOperand()))
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.ConditionLinesMustSpecifyLeftOperand"));

    if(_ruleConditionLine.getOperator() == null)
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.ConditionLinesMustSpecifyAnOperator"));

    // For example, `TC_ISTRUE` with no right operand passes this check, while an operator outside
    // the set with an empty right operand fails it.
    if(!isNoRHSRequiredOperator(_ruleConditionLine) && isOperandEmpty(_ruleConditionLine.getRightOperand()))
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.ConditionLinesMustSpecifyRightOperand"));

    RuleGosuTextBuilder lineCode = new RuleGosuTextBuilder();
    lineCode.visit(_ruleConditionLine, true);
    // Found with `equals` and used only for the debug message; it is -1 if the line is not in its
    // condition's list.
    int lineNumber = _ruleConditionLine.getRuleCondition().getOrderedRuleConditionLines().indexOf(_ruleConditionLine);
    BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("Line #{} code: [{}]", lineNumber, lineCode.toString());

    {
      // run the type validator first
      List<String> errors = _ruleTypeValidator.validateType(_ruleConditionLine, ruleContextDefinitionProvider);
      if(errors.size() > 0)
        return errors;
    }

    // Full Gosu validation of the generated line code
    BizRulesValidator validator = BizRulesDependencies.getBizRulesValidator();
    // The code rendered above is compiled against the context from the provider, and its messages
    // become the result.
    return validator.validateGosuCode(lineCode.toString(), ruleContextDefinitionProvider.get());
  }

  private static boolean isOperandEmpty(ExpressionFragment operand)
  {
    // A missing operand counts as empty, the same as a blank fragment.
    if (operand == null) return true;
    ExpressionFragmentInternal operandInternal = InternalMethods.asExpressionFragmentInternal(operand);
    return operandInternal.countsAsEmptyForValidation() && operandInternal.isEmpty();
  }

}
