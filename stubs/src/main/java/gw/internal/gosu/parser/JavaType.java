// Stand-in for the host platform, not module code: the type of a Java class.
package gw.internal.gosu.parser;

import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.IJavaType;

/**
 * The type of a Java class (a generic class stands for its raw form). One instance per class.
 */
public class JavaType extends AbstractType implements IJavaType {
  private static final Map<Class<?>, JavaType> _types = new ConcurrentHashMap<>();
  private static final Map<String, Class<?>> _primitives = Map.of("boolean", boolean.class, "byte", byte.class,
      "char", char.class, "short", short.class, "int", int.class, "long", long.class, "float", float.class,
      "double", double.class, "void", void.class);

  private final Class<?> _class;
  private final Map<List<IType>, IType> _parameterizations = new ConcurrentHashMap<>();
  private volatile ITypeInfo _typeInfo;
  private volatile IType[] _typeVariables;

  private JavaType(Class<?> javaClass) {
    _class = javaClass;
  }

  /** The one type of that (non-array) class. */
  public static JavaType get(Class<?> javaClass) {
    return _types.computeIfAbsent(javaClass, JavaType::new);
  }

  /** The class of that name (a primitive name, a class name, or an inner class written with dots), or null. */
  public static Class<?> findClass(String name) {
    Class<?> primitive = _primitives.get(name);
    if (primitive != null) {
      return primitive;
    }
    String candidate = name;
    while (true) {
      try {
        return Class.forName(candidate, false, JavaType.class.getClassLoader());
      } catch (ClassNotFoundException | LinkageError e) {
        int dot = candidate.lastIndexOf('.');
        if (dot < 0) {
          return null;
        }
        candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
      }
    }
  }

  @Override
  public Class<?> getBackingClass() {
    return _class;
  }

  @Override
  public String getName() {
    return _class.isPrimitive() ? _class.getName() : _class.getName().replace('$', '.');
  }

  @Override
  public String getRelativeName() {
    return _class.getSimpleName();
  }

  @Override
  public boolean isPrimitive() {
    return _class.isPrimitive();
  }

  @Override
  public boolean isInterface() {
    return _class.isInterface();
  }

  @Override
  public boolean isGenericType() {
    return _class.getTypeParameters().length > 0;
  }

  @Override
  public IType getGenericType() {
    return isGenericType() ? this : null;
  }

  @Override
  public IType[] getTypeParameters() {
    if (!isGenericType()) {
      return null;
    }
    if (_typeVariables == null) {
      TypeVariable<?>[] variables = _class.getTypeParameters();
      IType[] types = new IType[variables.length];
      for (int i = 0; i < variables.length; i++) {
        types[i] = new TypeVariableType(variables[i].getName(),
            JavaTypeConverter.toType(variables[i].getBounds()[0], Collections.emptyMap()));
      }
      _typeVariables = types;
    }
    return _typeVariables.clone();
  }

  @Override
  public IType getParameterizedType(IType... typeArguments) {
    if (!isGenericType() || typeArguments == null || typeArguments.length != _class.getTypeParameters().length) {
      return this;
    }
    return _parameterizations.computeIfAbsent(Arrays.asList(typeArguments.clone()),
        arguments -> new ParameterizedJavaType(this, arguments.toArray(new IType[0])));
  }

  @Override
  public IType getSupertype() {
    return _class.getSuperclass() == null ? null : TypeSystem.get(_class.getSuperclass());
  }

  @Override
  public IType[] getInterfaces() {
    return Arrays.stream(_class.getInterfaces()).map(TypeSystem::get).toArray(IType[]::new);
  }

  @Override
  public ITypeInfo getTypeInfo() {
    if (_typeInfo == null) {
      if (_class.isPrimitive() && _class != void.class) {
        _typeInfo = TypeSystem.get(Primitives.box(_class)).getTypeInfo();
      } else {
        _typeInfo = new JavaTypeInfo(this, _class, Collections.emptyMap());
      }
    }
    return _typeInfo;
  }

  @Override
  public boolean isAssignableFrom(IType type) {
    return TypeRelations.isAssignable(this, type);
  }
}
