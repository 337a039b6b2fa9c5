/*
 * Domain contract for a sum fragment: filtered-iterable behaviour plus one optional numeric
 * transform expression, with getter and setter.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ExpressionFragment;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface SumExpressionFragmentDomainMethods extends FilteredIterableExpressionFragmentDomainMethods {
    ExpressionFragment getNumericTransformExpression();

    void setNumericTransformExpression(ExpressionFragment expression);
}
