// Stand-in for the host platform, not module code: the type of a Java class.
package gw.lang.reflect.java;

import gw.lang.reflect.IType;

/**
 * A type made from a Java class.
 */
public interface IJavaType extends IType {

  @Override
  Class<?> getBackingClass();
}
