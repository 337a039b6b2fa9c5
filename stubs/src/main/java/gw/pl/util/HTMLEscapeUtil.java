// Stand-in for the host platform, not module code: HTML escaping.
package gw.pl.util;

/**
 * Escapes text for HTML.
 */
public final class HTMLEscapeUtil {
  private HTMLEscapeUtil() {
  }

  /**
   * Escapes the text, turning line breaks into {@code <br>}.
   */
  public static String escape(String text) {
    return escape(text, true);
  }

  /**
   * Escapes &amp;, &lt;, &gt;, double and single quotes; line breaks become {@code <br>} if asked.
   */
  public static String escape(String text, boolean convertLineBreaks) {
    if (text == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(text.length() + 16);
    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);
      switch (character) {
        case '&':
          result.append("&amp;");
          break;
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '"':
          result.append("&quot;");
          break;
        case '\'':
          result.append("&#39;");
          break;
        case '\r':
          if (!convertLineBreaks) {
            result.append(character);
          }
          break;
        case '\n':
          result.append(convertLineBreaks ? "<br>" : "\n");
          break;
        default:
          result.append(character);
      }
    }
    return result.toString();
  }
}
