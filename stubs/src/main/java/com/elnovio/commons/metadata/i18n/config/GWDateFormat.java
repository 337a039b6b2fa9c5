// Stand-in for the host platform, not module code: the date or time pattern of a locale.
package com.elnovio.commons.metadata.i18n.config;

/**
 * The SimpleDateFormat pattern of a locale's short dates (or times).
 */
public class GWDateFormat {
  private final String _short;

  public GWDateFormat(String shortPattern) {
    _short = shortPattern;
  }

  public String getShort() {
    return _short;
  }
}
