// Stand-in for the host platform, not module code: reads display strings by key.
package gw.api.locale;

/**
 * Reads the user-visible strings by display key, from the module's display strings file (see
 * {@link com.elnovio.pl.system.locale.DisplayKey}).
 */
public final class DisplayKey {
  private DisplayKey() {
  }

  /**
   * The display string of the key, with the arguments ({0}, {1}, ...) filled in.
   */
  public static String get(String key, Object... args) {
    return com.elnovio.pl.system.locale.DisplayKey.lookup(key, args);
  }
}
