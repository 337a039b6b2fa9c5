// Stand-in for the host platform, not module code: the hook through which non-Java types (entities, typelists) join the type system.
package gw.lang.reflect;

/**
 * Supplies types the type system cannot make from Java classes by itself. Registered with
 * {@link TypeSystem#pushTypeLoader(ITypeLoader)}; asked before the Java types.
 */
public interface ITypeLoader {

  /** The type of that full name (e.g. {@code entity.Rule}, {@code typekey.State}), or null if not this loader's. */
  IType getType(String fullName);

  /** The type of the values of that class (e.g. the entity type of an entity bean class), or null. */
  IType getTypeForClass(Class<?> javaClass);
}
