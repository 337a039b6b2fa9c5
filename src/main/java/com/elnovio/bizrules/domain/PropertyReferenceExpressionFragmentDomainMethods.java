package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.lang.reflect.IPropertyInfo;

/**
 * FullProperty is built from the two parts. Root "claim" and name "Status" give "claim.Status". A
 * blank name gives "claim". A blank root gives an empty string, whatever the name.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface PropertyReferenceExpressionFragmentDomainMethods extends ExpressionFragmentDomainMethods {

  /**
   * Sets the RootObjectExpression value. This will in turn set the denormalized FullProperty column.
   */
  void setRootObjectExpressionAndDenorm(String rootObjectExpression);

  /**
   * Sets the PropertyName value. This will in turn set the denormalized FullProperty column.
   */
  void setPropertyNameAndDenorm(String propertyName);

  /**
   * Returns the denormalized FullProperty column. This is equivalent to
   * <br>
   * <code>getRootObjectExpression() + "." + getPropertyName()</code><br><br>
   * except that the denormailized property will be maintained before inserts and updates.
   *
   * @return the denormalized value
   */
  String getFullProperty();

  /**
   * Returns the IPropertyInfo for this fragment. This can be set with the <code>setPropertyInfo(property)</code> method on <code>PropertyReferenceExpressionFragmentInternalMethods</code>
   *
   * @return the property info
   */
   IPropertyInfo getPropertyInfo();
}
