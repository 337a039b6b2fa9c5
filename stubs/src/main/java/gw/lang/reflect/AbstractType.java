// Stand-in for the host platform, not module code: the common base of the type system's types.
package gw.lang.reflect;

import java.util.LinkedHashSet;
import java.util.Set;

import gw.internal.gosu.parser.ArrayType;
import gw.internal.gosu.parser.PlatformTypeInfo;

/**
 * Base of every {@link IType} implementation, the entity types and typelists included, so that members added to
 * IType get one implementation here. Every member may be overridden.
 */
public abstract class AbstractType implements IType {
  private volatile IType _arrayType;
  private volatile ITypeInfo _typeInfo;

  @Override
  public String getRelativeName() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(dot + 1);
  }

  @Override
  public String getDisplayName() {
    return getRelativeName();
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isArray() {
    return false;
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @Override
  public boolean isParameterizedType() {
    return false;
  }

  @Override
  public boolean isGenericType() {
    return false;
  }

  @Override
  public IType getComponentType() {
    return null;
  }

  @Override
  public IType getArrayType() {
    if (_arrayType == null) {
      _arrayType = new ArrayType(this);
    }
    return _arrayType;
  }

  @Override
  public IType getSupertype() {
    return null;
  }

  @Override
  public IType[] getInterfaces() {
    return new IType[0];
  }

  @Override
  public IType[] getTypeParameters() {
    return null;
  }

  @Override
  public IType getGenericType() {
    return null;
  }

  @Override
  public IType getParameterizedType(IType... typeArguments) {
    return this;
  }

  /** For a type with a backing class, its entity properties (if an entity type) and the members of the class. */
  @Override
  public ITypeInfo getTypeInfo() {
    Class<?> backingClass = getBackingClass();
    if (backingClass == null) {
      return null;
    }
    if (_typeInfo == null) {
      _typeInfo = new PlatformTypeInfo(this, backingClass);
    }
    return _typeInfo;
  }

  @Override
  public Set<? extends IType> getAllTypesInHierarchy() {
    Set<IType> result = new LinkedHashSet<>();
    addHierarchy(this, result);
    return result;
  }

  private static void addHierarchy(IType type, Set<IType> result) {
    if (type == null || !result.add(type)) {
      return;
    }
    addHierarchy(type.getSupertype(), result);
    for (IType iface : type.getInterfaces()) {
      addHierarchy(iface, result);
    }
  }

  @Override
  public Set<IType> getCompoundTypeComponents() {
    return null;
  }

  @Override
  public boolean isAssignableFrom(IType type) {
    if (type == null) {
      return false;
    }
    if (type == this || type.getAllTypesInHierarchy().contains(this)) {
      return true;
    }
    Class<?> myClass = getBackingClass();
    Class<?> otherClass = type.getBackingClass();
    return myClass != null && otherClass != null && !isPrimitive() && !type.isPrimitive()
        && myClass.isAssignableFrom(otherClass);
  }

  @Override
  public Class<?> getBackingClass() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
}
