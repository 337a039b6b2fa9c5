// Stand-in for the host platform, not module code: a generic Java class with type arguments.
package gw.internal.gosu.parser;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.java.IJavaType;

/**
 * A generic Java class with type arguments, e.g. {@code java.util.List<java.lang.String>}. One instance per
 * generic type and arguments (see {@link JavaType#getParameterizedType(IType...)}).
 */
public class ParameterizedJavaType extends AbstractType implements IJavaType {
  private final JavaType _genericType;
  private final IType[] _typeArguments;
  private final Map<TypeVariable<?>, IType> _substitutions = new HashMap<>();
  private volatile ITypeInfo _typeInfo;

  ParameterizedJavaType(JavaType genericType, IType[] typeArguments) {
    _genericType = genericType;
    _typeArguments = typeArguments;
    TypeVariable<?>[] variables = genericType.getBackingClass().getTypeParameters();
    for (int i = 0; i < variables.length; i++) {
      _substitutions.put(variables[i], typeArguments[i]);
    }
  }

  @Override
  public Class<?> getBackingClass() {
    return _genericType.getBackingClass();
  }

  @Override
  public String getName() {
    return _genericType.getName() + "<" + Arrays.stream(_typeArguments).map(IType::getName)
        .collect(Collectors.joining(", ")) + ">";
  }

  @Override
  public String getRelativeName() {
    return _genericType.getRelativeName() + "<" + Arrays.stream(_typeArguments).map(IType::getRelativeName)
        .collect(Collectors.joining(", ")) + ">";
  }

  @Override
  public boolean isInterface() {
    return _genericType.isInterface();
  }

  @Override
  public boolean isParameterizedType() {
    return true;
  }

  @Override
  public IType getGenericType() {
    return _genericType;
  }

  @Override
  public IType[] getTypeParameters() {
    return _typeArguments.clone();
  }

  @Override
  public IType getParameterizedType(IType... typeArguments) {
    return _genericType.getParameterizedType(typeArguments);
  }

  @Override
  public IType getSupertype() {
    Type superclass = getBackingClass().getGenericSuperclass();
    return superclass == null ? null : JavaTypeConverter.toType(superclass, _substitutions);
  }

  @Override
  public IType[] getInterfaces() {
    return Arrays.stream(getBackingClass().getGenericInterfaces())
        .map(type -> JavaTypeConverter.toType(type, _substitutions)).toArray(IType[]::new);
  }

  @Override
  public ITypeInfo getTypeInfo() {
    if (_typeInfo == null) {
      _typeInfo = new JavaTypeInfo(this, getBackingClass(), _substitutions);
    }
    return _typeInfo;
  }

  @Override
  public boolean isAssignableFrom(IType type) {
    return TypeRelations.isAssignable(this, type);
  }
}
