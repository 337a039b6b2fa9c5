package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ExpressionFragment;

/**
 * A condition fragment that filters an iterable. The iterable expression is held through a
 * separate join entity.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface FilteredIterableExpressionFragmentDomainMethods extends ConditionExpressionFragmentDomainMethods {

  /**
   * Gets the iterable expression -- the object we are filtering -- as an ExpressionFragment.
   */
  ExpressionFragment getIterableExpression();

  /**
   * Sets the iterable expression -- the object we are filtering -- as a simple ExpressionFragment.
   */
  void setIterableExpression(ExpressionFragment expressionFragment);

}
