// Stand-in for the host platform, not module code: facts about primitive classes.
package com.elnovio.commons.util;

/**
 * Facts about the Java primitive classes.
 */
public class Primitives {

  private Primitives() {
  }

  /** The box class of a primitive class (e.g. Integer for int); other classes unchanged. */
  public static Class<?> boxTypeFromPrimitiveType(Class<?> primitiveClass) {
    return gw.internal.gosu.parser.Primitives.box(primitiveClass);
  }
}
