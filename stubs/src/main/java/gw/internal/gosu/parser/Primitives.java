// Stand-in for the host platform, not module code: facts about primitive types.
package gw.internal.gosu.parser;

import java.util.Map;

/**
 * Facts about the Java primitive types.
 */
public class Primitives {
  private static final Map<Class<?>, Class<?>> _boxes = Map.of(boolean.class, Boolean.class, byte.class, Byte.class,
      char.class, Character.class, short.class, Short.class, int.class, Integer.class, long.class, Long.class,
      float.class, Float.class, double.class, Double.class, void.class, Void.class);

  private Primitives() {
  }

  /** Whether the name is the name of a primitive type, e.g. {@code int}. */
  public static boolean isPrimitive(String name) {
    return JavaType.findClass(name) != null && JavaType.findClass(name).isPrimitive() && name.indexOf('.') < 0;
  }

  /** The box class of a primitive class; other classes unchanged. */
  public static Class<?> box(Class<?> javaClass) {
    Class<?> box = _boxes.get(javaClass);
    return box == null ? javaClass : box;
  }
}
