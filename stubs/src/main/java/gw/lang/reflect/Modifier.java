// Stand-in for the host platform, not module code: modifier flag tests.
package gw.lang.reflect;

/**
 * Tests on modifier flags, with the values of {@link java.lang.reflect.Modifier}.
 */
public class Modifier {

  public static boolean isPublic(int modifiers) {
    return java.lang.reflect.Modifier.isPublic(modifiers);
  }

  public static boolean isStatic(int modifiers) {
    return java.lang.reflect.Modifier.isStatic(modifiers);
  }
}
