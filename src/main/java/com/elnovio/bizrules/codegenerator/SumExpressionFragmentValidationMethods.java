package com.elnovio.bizrules.codegenerator;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.List;

/**
 * Callers pass the merged context; validate builds it by adding the fragment's own symbol to the
 * filtered context.
 */
@EntityInterface(InterfaceVisibility.INTERNAL)
public interface SumExpressionFragmentValidationMethods extends FilteredIterableExpressionFragmentValidationMethods {

  /**
   * Validates the numeric transform expression and checks that its type is numeric.
   * @param mergedContext - the rule context to validate the expression in
   * @return - A list of validation errors.
   */
  List<String> validateNumericTransformationExpression(RuleContextDefinitionProvider mergedContext);
}
