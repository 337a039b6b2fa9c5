// Stand-in for the host platform, not module code: an unresolved type variable.
package gw.internal.gosu.parser;

import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;

/**
 * A type variable of a generic type, e.g. the {@code E} of a raw {@code java.util.List}.
 */
public class TypeVariableType extends AbstractType {
  private final String _name;
  private final IType _boundingType;

  public TypeVariableType(String name, IType boundingType) {
    _name = name;
    _boundingType = boundingType;
  }

  @Override
  public String getName() {
    return _name;
  }

  public IType getBoundingType() {
    return _boundingType;
  }

  @Override
  public ITypeInfo getTypeInfo() {
    return _boundingType.getTypeInfo();
  }

  @Override
  public Class<?> getBackingClass() {
    return _boundingType.getBackingClass();
  }
}
