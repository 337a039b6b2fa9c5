package com.elnovio.bizrules.compiler.typesystem;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * Visibility answers are three-valued, so callers must test for null before unboxing. Null means
 * no decision and lets another handler answer.
 */
public interface FeatureVisibilityHandler {
  /**
   * Decides if the property is hidden or not.
   * @param type the type the property is looked up on
   * @param propertyInfo the property to inspect
   * @return
   * <ul>
   *   <li><b>true</b> if the property is explicitly hidden</li>
   *   <li><b>false</b> if the property is explicitly revealed</li>
   *   <li><b>null</b> to let the parent {@link FeatureVisibilityHandler} decide</li>
   * </ul>
   */
  Boolean isPropertyHidden(IType type, IPropertyInfo propertyInfo);

  /**
   * Decides if the method is hidden or not.
   * @param type the type the method is looked up on
   * @param methodInfo the method to inspect
   * @return
   * <ul>
   *   <li><b>true</b> if the method is explicitly hidden</li>
   *   <li><b>false</b> if the method is explicitly revealed</li>
   *   <li><b>null</b> to let the parent {@link FeatureVisibilityHandler} decide</li>
   * </ul>
   */
  Boolean isMethodHidden(IType type, IMethodInfo methodInfo);

  /**
   * @param type the type the method is looked up on
   * @param methodInfo the method to retrieve the description for
   * @return the description for the method, or null if there is none
   */
  String getMethodDescription(IType type, IMethodInfo methodInfo);

}
