// Stand-in for the host platform, not module code: a type of the Gosu type system.
package gw.lang.reflect;

import java.util.Set;

/**
 * A type known to the type system: a Java class, an entity type, a typelist, a block type.
 */
public interface IType {

  /** The full name, e.g. {@code java.lang.String} or {@code entity.Rule}. */
  String getName();

  /** The name without its namespace, e.g. {@code String}. */
  String getRelativeName();

  /** The name shown to users. */
  String getDisplayName();

  boolean isPrimitive();

  boolean isArray();

  boolean isInterface();

  boolean isParameterizedType();

  boolean isGenericType();

  /** The element type of an array type, else null. */
  IType getComponentType();

  /** The array type whose elements are of this type. */
  IType getArrayType();

  IType getSupertype();

  IType[] getInterfaces();

  /** The type arguments of a parameterized type, else null. */
  IType[] getTypeParameters();

  /** The generic type a parameterized type was made from, else null. */
  IType getGenericType();

  /** This generic type parameterized by the given type arguments. */
  IType getParameterizedType(IType... typeArguments);

  ITypeInfo getTypeInfo();

  /** This type, its supertypes and its interfaces, with their type arguments resolved. */
  Set<? extends IType> getAllTypesInHierarchy();

  /** The components of a compound type, else null. */
  Set<IType> getCompoundTypeComponents();

  /** Whether a value of the given type can be assigned to this type. */
  boolean isAssignableFrom(IType type);

  /** The Java class the values of this type are instances of, or null if unknown. */
  Class<?> getBackingClass();
}
