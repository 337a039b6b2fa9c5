/*
 * Declares an internal entity interface that exposes a boolean locked flag through a paired getter
 * and setter.
 */
package com.elnovio.bizrules.management;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleVersionInternalMethods
{
  public boolean isLocked();
  public void setLocked(boolean value);
}
