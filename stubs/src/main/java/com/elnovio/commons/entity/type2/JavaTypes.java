// Stand-in for the host platform, not module code: the bridge from entity metadata to the type system.
package com.elnovio.commons.entity.type2;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * Gives the type-system type of a Java class (the type of a plain column).
 */
public final class JavaTypes {

  private JavaTypes() {
  }

  /** The type of the Java class. */
  public static IType of(Class<?> cls) {
    return TypeSystem.get(cls);
  }
}
