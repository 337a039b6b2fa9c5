// Stand-in for the host platform, not module code: a property reference bound to a value.
package gw.lang.reflect.features;

import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * The value of {@code root#Prop}: a property of a type together with the object it is read from.
 */
public class BoundPropertyReference<R, T> extends PropertyReference<R, T> {
  private final Object _root;
  private final IPropertyInfo _propertyInfo;

  public BoundPropertyReference(IType rootType, IPropertyInfo propertyInfo, Object root) {
    super(rootType, propertyInfo.getName());
    _propertyInfo = propertyInfo;
    _root = root;
  }

  @Override
  public IPropertyInfo getPropertyInfo() {
    return _propertyInfo;
  }

  /** The object the property is read from. */
  public Object getRoot() {
    return _root;
  }

  /** The current value of the property on the object. */
  @SuppressWarnings("unchecked")
  public T get() {
    return (T) _propertyInfo.getAccessor().getValue(_root);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof BoundPropertyReference && super.equals(other)
        && ((BoundPropertyReference<?, ?>) other)._root == _root;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
