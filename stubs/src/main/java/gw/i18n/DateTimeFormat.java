// Stand-in for the host platform, not module code: the lengths of date and time formats.
package gw.i18n;

import java.text.DateFormat;

/**
 * The lengths of the date and time formats of a locale.
 */
public enum DateTimeFormat {
  SHORT(DateFormat.SHORT),
  MEDIUM(DateFormat.MEDIUM),
  LONG(DateFormat.LONG),
  FULL(DateFormat.FULL);

  private final int _javaStyle;

  DateTimeFormat(int javaStyle) {
    _javaStyle = javaStyle;
  }

  /**
   * The matching {@link DateFormat} style constant.
   */
  public int getJavaStyle() {
    return _javaStyle;
  }
}
