/*
 * Adds the property-reference domain and internal methods to the expression fragment view, plus
 * one setter.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.PropertyReferenceExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.PropertyReferenceExpressionFragmentInternalMethods;

/**
 * The internal view of a PropertyReferenceExpressionFragment.
 */
public interface PropertyReferenceExpressionFragmentInternal extends PropertyReferenceExpressionFragmentDomainMethods,
    ExpressionFragmentInternal, PropertyReferenceExpressionFragmentInternalMethods {

  /**
   * Writes the FullPropertyDenorm value; this view declares no getter for it.
   */
  void setFullPropertyDenorm(String value);
}
