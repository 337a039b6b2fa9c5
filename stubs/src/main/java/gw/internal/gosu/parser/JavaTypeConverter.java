// Stand-in for the host platform, not module code: turns reflected Java types into types of the type system.
package gw.internal.gosu.parser;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Map;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * Turns a reflected {@link Type} into an {@link IType}, replacing the type variables it knows.
 */
public class JavaTypeConverter {

  private JavaTypeConverter() {
  }

  public static IType toType(Type type, Map<TypeVariable<?>, IType> substitutions) {
    if (type instanceof Class) {
      return TypeSystem.get((Class<?>) type);
    }
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      Type[] arguments = parameterized.getActualTypeArguments();
      IType[] typeArguments = new IType[arguments.length];
      for (int i = 0; i < arguments.length; i++) {
        typeArguments[i] = toType(arguments[i], substitutions);
      }
      IType raw = TypeSystem.get((Class<?>) parameterized.getRawType());
      return raw.getParameterizedType(typeArguments);
    }
    if (type instanceof TypeVariable) {
      IType substitution = substitutions.get(type);
      if (substitution != null) {
        return substitution;
      }
      Type[] bounds = ((TypeVariable<?>) type).getBounds();
      return bounds.length == 0 || bounds[0] == type ? TypeSystem.get(Object.class) : toErasure(bounds[0]);
    }
    if (type instanceof WildcardType) {
      Type[] upperBounds = ((WildcardType) type).getUpperBounds();
      return upperBounds.length == 0 ? TypeSystem.get(Object.class) : toType(upperBounds[0], substitutions);
    }
    if (type instanceof GenericArrayType) {
      return toType(((GenericArrayType) type).getGenericComponentType(), substitutions).getArrayType();
    }
    return TypeSystem.get(Object.class);
  }

  private static IType toErasure(Type type) {
    if (type instanceof Class) {
      return TypeSystem.get((Class<?>) type);
    }
    if (type instanceof ParameterizedType) {
      return TypeSystem.get((Class<?>) ((ParameterizedType) type).getRawType());
    }
    return TypeSystem.get(Object.class);
  }
}
