// Stand-in for the host platform, not module code: the members of a type.
package gw.lang.reflect;

import java.util.List;

/**
 * The properties and methods of a type.
 */
public interface ITypeInfo {

  List<? extends IPropertyInfo> getProperties();

  /** The property of that name, or null. */
  IPropertyInfo getProperty(CharSequence propertyName);

  List<? extends IMethodInfo> getMethods();

  /** The method of that name whose parameter types equal the given ones, or null. */
  IMethodInfo getMethod(CharSequence methodName, IType... parameterTypes);
}
