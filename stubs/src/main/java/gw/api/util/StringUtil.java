// Stand-in for the host platform, not module code: string helpers for pages.
package gw.api.util;

/**
 * String helpers used by page code.
 */
public class StringUtil {

  /**
   * Puts the text between double quotes.
   */
  public static String enquote(String text) {
    return "\"" + text + "\"";
  }

  private StringUtil() {
  }
}
