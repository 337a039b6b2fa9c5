/*
 * Validates a rule graph depth-first and stops at the first element whose validation returns
 * errors. The only mutable state is the current error list; an empty list means valid, and every
 * visit returns at once when it is non-empty. Compound elements visit their children first and run
 * their own validate only if the children passed. Contains, count and sum fragments validate their
 * nested condition with a fresh visitor whose provider merges the outer context with the
 * fragment's context, and copy any errors back. Before validation, the visitor also sets the
 * additional symbol type on those fragments. Callers run accept and then read isValid and
 * getLastValidationErrorsEncountered.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ConditionExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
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

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import typekey.RuleConditionType;
import typekey.RuleOperator;

public class RuleIsValidGraphVisitor implements RuleGraphVisitor<RuleIsValidGraphVisitor> {

  /**
   * This provider is passed to every validate call. Nested conditions are checked by separate
   * visitors built with a merged provider instead.
   */
  private final RuleContextDefinitionProvider _ruleContextDefinitionProvider;

  /**
   * The list starts empty and is replaced, never appended to, by the first non-empty error list.
   * Because every visit short-circuits once it is set, it holds only the errors of the first
   * failing element.
   */
  private List<String> _lastValidationErrorsEncountered;

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  /**
   * Besides external callers, visitWithMergedContext uses this constructor to create nested
   * visitors.
   */
  protected RuleIsValidGraphVisitor(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    _ruleContextDefinitionProvider = ruleContextDefinitionProvider;
    _lastValidationErrorsEncountered = Collections.emptyList();
  }

  @Override
  public RuleIsValidGraphVisitor visit(CodeExpressionFragment codeExpressionFragment) {
    return visitExpressionFragment(codeExpressionFragment);
  }

  @Override
  public RuleIsValidGraphVisitor visit(GosuTemplateExpressionFragment gosuTemplateExpressionFragment) {
    return visitExpressionFragment(gosuTemplateExpressionFragment);
  }

  @Override
  public RuleIsValidGraphVisitor visit(DateExpressionFragment dateExpressionFragment) {
    return visitExpressionFragment(dateExpressionFragment);
  }

  @Override
  public RuleIsValidGraphVisitor visit(TypeKeyExpressionFragment typeKeyExpressionFragment) {
    return visitExpressionFragment(typeKeyExpressionFragment);
  }

  @Override
  public RuleIsValidGraphVisitor visit(PropertyReferenceExpressionFragment propertyReferenceExpressionFragment) {
    return visitExpressionFragment(propertyReferenceExpressionFragment);
  }

  /**
   * This is the shared path for fragment kinds that have no children of their own, so only the
   * fragment's own validate runs.
   */
  private RuleIsValidGraphVisitor visitExpressionFragment(ExpressionFragment frag) {
    if (!isValid()) {
      return this;
    }
    List<String> errors =
        InternalMethods.asExpressionFragmentInternal(frag).validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }

  @Override
  public RuleIsValidGraphVisitor visit(RuleCondition ruleCondition) {
    if (!isValid()) {
      return this;
    }
    // Get out of dodge if the rule condition is of type "always true". No need to visit further. The fact that condition is always true implies valid.
    if (ruleCondition.getType() == RuleConditionType.TC_ALWAYSTRUE) {
      return this;
    }
    // Lines are visited in order. Once one line fails, the remaining visits return immediately.
    for (RuleConditionLine ruleConditionLine : ruleCondition.getOrderedRuleConditionLines()) {
      accept(InternalMethods.asRuleConditionLineInternal(ruleConditionLine), this);
    }

    // Abort contents validation if child entities are invalid
    if (!isValid()) {
      return this;
    }

    List<String> errors =
        InternalMethods.asRuleConditionInternal(ruleCondition).validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }

  private static final Set<RuleOperator> CONTAINS_OPERATORS =
      ImmutableSet.of(RuleOperator.TC_CONTAINS, RuleOperator.TC_DOESNOTCONTAIN);

  @Override
  public RuleIsValidGraphVisitor visit(RuleConditionLine ruleConditionLine) {
    if (!isValid()) {
      return this;
    }
    // accept skips null operands, so a missing left or right operand is left to the line's own
    // validate.
    accept(InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()), this);

    // Contains and does-not-contain require a ContainsExpressionFragment on the right; checkState
    // throws IllegalStateException otherwise. The element type of the left operand is stored on
    // that fragment before the right side is visited, so its validation sees the current type.
    if (CONTAINS_OPERATORS.contains(ruleConditionLine.getOperator())) {
      Preconditions.checkState(ruleConditionLine.getRightOperand() instanceof ContainsExpressionFragment,
          "Expected ContainsExpressionFragment for RHS with TC_CONTAINS / TC_DOESNOTCONTAIN operator");
      ensureContainsExpressionFragmentAdditionalSymbolTypeUpToDate(ruleConditionLine.getLeftOperand(),
          (ContainsExpressionFragment) ruleConditionLine.getRightOperand());
    }

    accept(InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getRightOperand()), this);

    // Abort contents validation if child entities are invalid
    if (!isValid()) {
      return this;
    }

    List<String> errors =
        InternalMethods.asRuleConditionLineInternal(ruleConditionLine).validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }

  @Override
  public RuleIsValidGraphVisitor visit(RuleVariable ruleVariable) {
    if (!isValid()) {
      return this;
    }

    accept(InternalMethods.asExpressionFragmentInternal(ruleVariable.getExpression()), this);

    // Abort contents validation if child entities are invalid
    if (!isValid()) {
      return this;
    }

    List<String> errors =
        InternalMethods.asRuleVariableInternal(ruleVariable).validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }


  @Override
  public RuleIsValidGraphVisitor visit(ListExpressionFragment listExpressionFragment) {
    if (!isValid()) {
      return this;
    }

    // Elements are visited in order. The list's own validate runs only if every element passed.
    for (ExpressionFragment expressionFragment : listExpressionFragment.getOrderedElements()) {
      accept(InternalMethods.asExpressionFragmentInternal(expressionFragment), this);
    }

    // Abort contents validation if child entities are invalid
    if (!isValid()) {
      return this;
    }

    List<String> errors =
        InternalMethods.asListExpressionFragmentInternal(listExpressionFragment).validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }

  @Override
  public RuleIsValidGraphVisitor visit(ContainsExpressionFragment containsExpressionFragment) {
    // A contains fragment has no subgraph beyond its nested condition, so no extra visit is
    // passed.
    return visitConditionExpressionFragment(containsExpressionFragment, null);
  }

  @Override
  public RuleIsValidGraphVisitor visit(CountExpressionFragment countExpressionFragment) {
    if (!isValid()) {
      return this;
    }

    // The iterable expression is visited and its element type stored on the fragment before the
    // nested condition is checked, so later steps see the updated type.
    ensureFilteredIterableExpressionFragmentAdditionalSymbolTypeUpToDate(countExpressionFragment);

    return visitConditionExpressionFragment(countExpressionFragment, null);
  }

  @Override
  public RuleIsValidGraphVisitor visit(SumExpressionFragment sumExpressionFragment) {
    if (!isValid()) {
      return this;
    }

    ensureFilteredIterableExpressionFragmentAdditionalSymbolTypeUpToDate(sumExpressionFragment);

    // A sum also checks its numeric transform expression under the same merged context. This runs
    // only after the nested condition has passed.
    return visitConditionExpressionFragment(sumExpressionFragment, () ->
        visitWithMergedContext(
            sumExpressionFragment,
            InternalMethods.asExpressionFragmentInternal(sumExpressionFragment.getNumericTransformExpression())));
  }

  /**
   * The order is: the nested condition under the merged context, then the optional subgraph visit,
   * then the fragment's own validate. The runnable's boolean result is dropped, but
   * visitWithMergedContext copies any failure into this visitor, and the isValid check below
   * catches it.
   */
  private <C extends ConditionExpressionFragment> RuleIsValidGraphVisitor visitConditionExpressionFragment(
      C conditionExpressionFragment, Runnable fragmentSubGraphVisitor) {
    if (!isValid()) {
      return this;
    }

    if (!visitWithMergedContext(
        conditionExpressionFragment,
        InternalMethods.asRuleConditionInternal(conditionExpressionFragment.getRuleCondition()))) {
      return this;
    }

    if (fragmentSubGraphVisitor != null) {
      fragmentSubGraphVisitor.run();
    }

    // Abort contents validation if child entities are invalid
    if (!isValid()) {
      return this;
    }

    List<String> errors = InternalMethods.asExpressionFragmentInternal(conditionExpressionFragment)
        .validate(_ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      _lastValidationErrorsEncountered = errors;
    }
    return this;
  }

  private void ensureContainsExpressionFragmentAdditionalSymbolTypeUpToDate(
      ExpressionFragment leftOperand,
      ContainsExpressionFragment containsFrag) {
    IType additionalSymbolType =
      InternalMethods.asExpressionFragmentInternal(leftOperand).
        getListOrArrayElementType(_ruleContextDefinitionProvider);
    containsFrag.setAdditionalSymbolType(additionalSymbolType);
  }

  private void ensureFilteredIterableExpressionFragmentAdditionalSymbolTypeUpToDate(
    FilteredIterableExpressionFragment filteredExpressionFragment) {
    accept(InternalMethods.asExpressionFragmentInternal(filteredExpressionFragment.getIterableExpression()), this);
    ExpressionFragment iterableExpressionFragment = filteredExpressionFragment.getIterableExpression();
    // A null iterable yields a null type, which overwrites any type stored earlier. The accept
    // call above does nothing in that case.
    IType additionalSymbolType =
      iterableExpressionFragment == null ? null :
        InternalMethods.
          asExpressionFragmentInternal(iterableExpressionFragment).
          getListOrArrayElementType(_ruleContextDefinitionProvider);
    filteredExpressionFragment.setAdditionalSymbolType(additionalSymbolType);
  }

  /**
   * A separate visitor is used so that the merged provider applies only to this element and never
   * replaces this visitor's own provider. It returns false after copying the nested errors, and
   * true when the element passed or was null.
   */
  private <C extends ConditionExpressionFragment> boolean visitWithMergedContext(C conditionFragment, GosuTextBuilder element) {
    RuleContextDefinitionProvider mergedProvider =
        RuleContextDefinitionProviders.merge(
            _ruleContextDefinitionProvider,
            RuleContextDefinitionProviders.forConditionExpressionFragment(conditionFragment));
    RuleIsValidGraphVisitor mergedVisitor = new RuleIsValidGraphVisitor(mergedProvider);
    accept(element, mergedVisitor);
    if (!mergedVisitor.isValid()) {
      _lastValidationErrorsEncountered = mergedVisitor.getLastValidationErrorsEncountered();
      return false;
    }
    return true;
  }

  @Override
  public RuleIsValidGraphVisitor visit(RuleCommandDefinition ruleCommandDefinition) {
    if (!isValid()) {
      return this;
    }

    RuleCommandParameter[] ruleCommandParameters = ruleCommandDefinition.getRuleCommandParameters();
    // A null parameter array is treated as having no parameters, so validation goes straight to
    // the definition itself.
    if (ruleCommandParameters != null) {
      for (RuleCommandParameter ruleCommandParameter : ruleCommandParameters) {
        accept(InternalMethods.asRuleCommandParameterInternal(ruleCommandParameter), this);
      }
    }

    if (!isValid()) {
      return this;
    }

    List<String> validationErrors =
        InternalMethods.asRuleCommandDefinitionInternal(ruleCommandDefinition)
            .validate(_ruleContextDefinitionProvider);
    if (!validationErrors.isEmpty()) {
      _lastValidationErrorsEncountered = validationErrors;
    }

    return this;

  }

  @Override
  public RuleIsValidGraphVisitor visit(RuleCommandParameter ruleCommandParameter) {
    if (!isValid()) {
      return this;
    }

    // Each parameter is validated against a provider filtered by the owning rule's ordered
    // variables, which it reaches through its command definition.
    List<String> validationErrors =
        InternalMethods.asRuleCommandParameterInternal(ruleCommandParameter)
            .validate(
                RuleContextDefinitionProviders.filteredVariablesForCommandDefinition(
                    _ruleContextDefinitionProvider,
                    ruleCommandParameter.getRuleCommandDefinition().getRule().getOrderedRuleVariables()));
    if (!validationErrors.isEmpty()) {
      _lastValidationErrorsEncountered = validationErrors;
    }

    return this;
  }

  @Override
  public RuleIsValidGraphVisitor visit(LookupExpressionFragment lookupExpressionFragment) {
    if (!isValid()) {
      return this;
    }

    List<String> validationErrors =
      InternalMethods.asExpressionFragmentInternal(lookupExpressionFragment)
        .validate(_ruleContextDefinitionProvider);
    if (!validationErrors.isEmpty()) {
      _lastValidationErrorsEncountered = validationErrors;
    }

    return this;
  }

  /**
   * A fresh visitor reports valid before anything has been visited.
   */
  public boolean isValid() {
    return _lastValidationErrorsEncountered.isEmpty();
  }

  public List<String> getLastValidationErrorsEncountered() {
    return _lastValidationErrorsEncountered;
  }

  /**
   * This hands the visitor to the element, which calls back the matching visit overload. Null
   * elements are skipped.
   */
  private void accept(GosuTextBuilder gosuTextBuilder, RuleIsValidGraphVisitor visitor) {
    if (gosuTextBuilder != null) {
      gosuTextBuilder.accept(visitor);
    }
  }

}
