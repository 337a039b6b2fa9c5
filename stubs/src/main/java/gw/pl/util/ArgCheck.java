// Stand-in for the host platform, not module code: argument checks.
package gw.pl.util;

import java.util.Objects;

/**
 * Argument checks that throw {@link IllegalArgumentException} naming the argument.
 */
public final class ArgCheck {
  private ArgCheck() {
  }

  public static void nonNull(Object value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " must not be null");
    }
  }

  public static void nonBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  /**
   * Throws with the message if the two values differ.
   */
  public static void equals(Object first, Object second, String message) {
    if (!Objects.equals(first, second)) {
      throw new IllegalArgumentException(message + ": " + first + " != " + second);
    }
  }
}
