package com.elnovio.bizrules.codegenerator;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.List;

/**
 * A filtered iterable fragment is one that includes an iterable and a condition.
 */
@EntityInterface(InterfaceVisibility.INTERNAL)
public interface FilteredIterableExpressionFragmentValidationMethods {
  /**
   * Validates the iterable expression of a filtered iterable fragment against the top-level
   * context. Returns error messages; an empty list means valid.
   */
  List<String> validateIterableExpression(RuleContextDefinitionProvider topLevelContext);
}
