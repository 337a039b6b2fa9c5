/*
 * Declares the internal-visibility setter that attaches an IPropertyInfo to a property reference
 * fragment, separate from the domain-level methods.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.lang.reflect.IPropertyInfo;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface PropertyReferenceExpressionFragmentInternalMethods {
  void setPropertyInfo(IPropertyInfo property);
}
