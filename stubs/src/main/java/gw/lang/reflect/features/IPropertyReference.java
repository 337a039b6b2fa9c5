// Stand-in for the host platform, not module code: a reference to a property of a type.
package gw.lang.reflect.features;

import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * A reference to a property of a type.
 */
public interface IPropertyReference<R, T> {

  IType getRootType();

  IPropertyInfo getPropertyInfo();
}
