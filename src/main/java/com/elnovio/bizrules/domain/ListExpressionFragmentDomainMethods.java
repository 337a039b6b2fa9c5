/*
 * Declares the ordered accessors a list fragment exposes: its join records in order, and the
 * fragments those joins point to.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ExpressionFragment;
import entity.ListExpressionFragmentJoin;

import java.util.List;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface ListExpressionFragmentDomainMethods extends ExpressionFragmentDomainMethods  {

  List<ListExpressionFragmentJoin> getOrderedJoinElements();

  List<ExpressionFragment> getOrderedElements();
}
