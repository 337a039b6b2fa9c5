// Stand-in for the host platform, not module code: a reference to a method of a type.
package gw.lang.reflect.features;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IType;

/**
 * A reference to a method of a type.
 */
public interface IMethodReference<R, T> {

  IType getRootType();

  IMethodInfo getMethodInfo();
}
