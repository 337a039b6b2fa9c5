// Stand-in for the host platform, not module code: conditional throwing.
package gw.pl.util;

/**
 * Throws a prepared exception when there is one.
 */
public final class Throw {
  private Throw() {
  }

  /**
   * Throws the exception unless it is null.
   */
  public static void unless(RuntimeException exception) {
    if (exception != null) {
      throw exception;
    }
  }
}
