/*
 * Handles a sum fragment, a filtered-iterable fragment extended with a numeric transform
 * expression applied to each element. Its type is always Number, and setExpressionType only checks
 * that the requested type is numeric, storing nothing. Validation runs the inherited
 * filtered-iterable checks first and stops if they report errors. Only then is the transform
 * validated, in a context merged with this fragment's own symbol, and its type is required to be
 * numeric.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypePredicates;

import entity.ExpressionFragment;
import entity.SumExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.List;

public class SumExpressionFragmentGosuTextBuilder extends FilteredIterableExpressionFragmentGosuTextBuilder<SumExpressionFragment>
    implements SumExpressionFragmentValidationMethods {

  public SumExpressionFragmentGosuTextBuilder(SumExpressionFragment fragment) {
    super(fragment);
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    text.visit(getBean());
  }

  @Override
  public boolean isEmpty() {
    ExpressionFragment numericTransform = getBean().getNumericTransformExpression();
    // Empty only when both the inherited filter part and the transform are empty.
    return  super.isEmpty() && (numericTransform == null || InternalMethods.asExpressionFragmentInternal(numericTransform).isEmpty());
  }

  @Override
  public IType getExpressionType() {
    return JavaTypes.NUMBER();
  }

  @Override
  public void setExpressionType(IType type) {
    // A non-numeric type throws IllegalArgumentException; a numeric one changes nothing, and
    // getExpressionType still returns Number.
    Preconditions.checkArgument(BizRulesTypePredicates.isNumericType().test(type));
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = super.validate(ruleContextDefinitionProvider);
    if(!errors.isEmpty()) {
      return errors;
    }
    // Extend the filtered context with the symbol from this fragment.
    RuleContextDefinitionProvider mergedContext = RuleContextDefinitionProviders.merge(ruleContextDefinitionProvider, RuleContextDefinitionProviders.forConditionExpressionFragment(getBean()));
    // The merged context lets the transform refer to this fragment's symbol; validateType below
    // supplies the numeric check.
    return validateNonEmptyAndType(mergedContext, getBean().getNumericTransformExpression(), this::validateType);
  }

  @Override
  public List<String> validateNumericTransformationExpression(RuleContextDefinitionProvider mergedContext) {
    // Validates the transform directly in the caller's merged context, without running the
    // inherited filter checks first.
    return validateExpressionAndType(mergedContext, getBean().getNumericTransformExpression(), this::validateType);
  }

  private List<String> validateType(RuleContextDefinitionProvider mergedContext) {
    // When the fragment has no additional symbol name the generic message is used; otherwise the
    // message names that symbol.
    return validateType(mergedContext,
            getBean().getNumericTransformExpression(),
            BizRulesTypePredicates.isNumericType(),
        () -> Strings.isNullOrEmpty(getBean().getAdditionalSymbolName())
            ? DisplayKey.get("BizRules.Validation.SumExpression.MustBeNumberGeneric")
            : DisplayKey.get("BizRules.Validation.SumExpression.MustBeNumber", getBean().getAdditionalSymbolName()));
  }
}
