// Stand-in for the host platform, not module code: assignability and element types.
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.IJavaType;

/**
 * Assignability between types, and the element type of iterable and array types.
 */
public class TypeRelations {

  private TypeRelations() {
  }

  /** Whether a value of type {@code from} can be assigned to type {@code to}; generics are covariant, raw types match any arguments. */
  public static boolean isAssignable(IType to, IType from) {
    if (to == null || from == null) {
      return false;
    }
    if (to == from) {
      return true;
    }
    if (from instanceof NullType) {
      return !to.isPrimitive();
    }
    if (to.isPrimitive()) {
      return false;
    }
    if (from.isPrimitive()) {
      return isAssignable(to, TypeSystem.getBoxType(from));
    }
    if (from instanceof TypeVariableType) {
      return isAssignable(to, ((TypeVariableType) from).getBoundingType());
    }
    if (to instanceof TypeVariableType) {
      return isAssignable(((TypeVariableType) to).getBoundingType(), from);
    }
    if (to.isArray()) {
      if (!from.isArray()) {
        return false;
      }
      IType toComponent = to.getComponentType();
      IType fromComponent = from.getComponentType();
      return toComponent == fromComponent || !toComponent.isPrimitive() && !fromComponent.isPrimitive()
          && isAssignable(toComponent, fromComponent);
    }
    if (!(to instanceof IJavaType)) {
      return to.isAssignableFrom(from);
    }
    Class<?> toClass = to.getBackingClass();
    if (toClass == Object.class) {
      return true;
    }
    if (!to.isParameterizedType()) {
      Class<?> fromClass = from.getBackingClass();
      if (fromClass != null && toClass.isAssignableFrom(fromClass)) {
        return true;
      }
      return !(from instanceof IJavaType) && (from.getAllTypesInHierarchy().contains(to)
          || toClass.isInterface() && toClass.isInstance(from));
    }
    if (!isAssignable(to.getGenericType(), from)) {
      return false;
    }
    for (IType hierarchyType : from.getAllTypesInHierarchy()) {
      if (hierarchyType.getGenericType() == to.getGenericType()) {
        if (!hierarchyType.isParameterizedType()) {
          return true;
        }
        IType[] toArguments = to.getTypeParameters();
        IType[] fromArguments = hierarchyType.getTypeParameters();
        for (int i = 0; i < toArguments.length; i++) {
          if (!(toArguments[i] instanceof TypeVariableType) && !(fromArguments[i] instanceof TypeVariableType)
              && !isAssignable(toArguments[i], fromArguments[i])) {
            return false;
          }
        }
        return true;
      }
    }
    return true;
  }

  /** Whether values of the type can be iterated as elements: arrays and {@link Iterable}s. */
  public static boolean isIterable(IType type) {
    return type != null && (type.isArray() || type.getBackingClass() != null && !type.isPrimitive()
        && Iterable.class.isAssignableFrom(type.getBackingClass()));
  }

  /** The element type of an array or iterable type; Object when unknown. */
  public static IType getElementType(IType type) {
    if (type.isArray()) {
      return type.getComponentType();
    }
    IType iterable = TypeSystem.get(Iterable.class);
    for (IType hierarchyType : type.getAllTypesInHierarchy()) {
      if (hierarchyType.getGenericType() == iterable && hierarchyType.isParameterizedType()) {
        IType elementType = hierarchyType.getTypeParameters()[0];
        return elementType instanceof TypeVariableType ? ((TypeVariableType) elementType).getBoundingType() : elementType;
      }
    }
    return TypeSystem.get(Object.class);
  }
}
