// Stand-in for the host platform, not module code: an array type.
package gw.internal.gosu.parser;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Set;

import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.TypeSystem;

/**
 * The array type of a component type (any type: Java, entity, typelist). Made once per component type by
 * {@link AbstractType#getArrayType()}.
 */
public class ArrayType extends AbstractType {
  /**
   * Models the array of one component type: names add "[]", Object is its supertype, and a Java
   * array of the component's class (Object[] for null or void) backs it.
   */
  private final IType _componentType;
  private volatile ITypeInfo _typeInfo;

  public ArrayType(IType componentType) {
    _componentType = componentType;
  }

  @Override
  public String getName() {
    return _componentType.getName() + "[]";
  }

  @Override
  public String getRelativeName() {
    return _componentType.getRelativeName() + "[]";
  }

  @Override
  public boolean isArray() {
    return true;
  }

  @Override
  public IType getComponentType() {
    return _componentType;
  }

  @Override
  public IType getSupertype() {
    return TypeSystem.get(Object.class);
  }

  @Override
  public Set<? extends IType> getAllTypesInHierarchy() {
    Set<IType> result = new LinkedHashSet<>();
    result.add(this);
    result.add(TypeSystem.get(Object.class));
    return result;
  }

  @Override
  public Class<?> getBackingClass() {
    Class<?> componentClass = _componentType.getBackingClass();
    return Array.newInstance(componentClass == null || componentClass == void.class ? Object.class : componentClass, 0)
        .getClass();
  }

  @Override
  public ITypeInfo getTypeInfo() {
    if (_typeInfo == null) {
      _typeInfo = new JavaTypeInfo(this, Object.class, java.util.Collections.emptyMap());
    }
    return _typeInfo;
  }

  @Override
  public boolean isAssignableFrom(IType type) {
    return TypeRelations.isAssignable(this, type);
  }
}
