/*
 * Domain queries on a rule variable: whether it is empty, whether all its fields are empty, and
 * what type its expression yields in a context definition.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ExpressionFragment;

import gw.bizrules.IRuleContextDefinition;
import gw.lang.reflect.IType;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleVariableDomainMethods {

  /**
   *
   * @return true, if variable name is not set
   */
  boolean isEmpty();

  boolean isAllFieldsEmpty();

  IType getExpressionType(ExpressionFragment expression, IRuleContextDefinition contextDefinition);
}
