// Stand-in for the host platform, not module code: a reference to a property of a type.
package gw.lang.reflect.features;

import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * A reference to the property of that name on a type.
 */
public class PropertyReference<R, T> implements IPropertyReference<R, T> {
  private final IType _rootType;
  private final String _propertyName;

  public PropertyReference(IType rootType, String propertyName) {
    _rootType = rootType;
    _propertyName = propertyName;
  }

  @Override
  public IType getRootType() {
    return _rootType;
  }

  @Override
  public IPropertyInfo getPropertyInfo() {
    return _rootType.getTypeInfo().getProperty(_propertyName);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PropertyReference && ((PropertyReference<?, ?>) other)._rootType.equals(_rootType)
        && ((PropertyReference<?, ?>) other)._propertyName.equals(_propertyName);
  }

  @Override
  public int hashCode() {
    return _rootType.hashCode() * 31 + _propertyName.hashCode();
  }

  @Override
  public String toString() {
    return _rootType.getName() + "#" + _propertyName;
  }
}
