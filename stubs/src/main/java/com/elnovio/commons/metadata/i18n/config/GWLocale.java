// Stand-in for the host platform, not module code: a locale with its date and time patterns.
package com.elnovio.commons.metadata.i18n.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A locale of the application with its date and time patterns, taken from the JDK's patterns for the
 * Java locale.
 */
public class GWLocale {
  private final Locale _javaLocale;
  private final GWDateFormat _dateFormat;
  private final GWDateFormat _timeFormat;

  public GWLocale(Locale javaLocale, GWDateFormat dateFormat, GWDateFormat timeFormat) {
    _javaLocale = javaLocale;
    _dateFormat = dateFormat;
    _timeFormat = timeFormat;
  }

  /**
   * The locale whose patterns are the JDK's for the given Java locale.
   */
  public static GWLocale forJavaLocale(Locale javaLocale) {
    return new GWLocale(javaLocale,
        new GWDateFormat(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, javaLocale)).toPattern()),
        new GWDateFormat(((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, javaLocale)).toPattern()));
  }

  public Locale getJavaLocale() {
    return _javaLocale;
  }

  public GWDateFormat getDateFormat() {
    return _dateFormat;
  }

  public GWDateFormat getTimeFormat() {
    return _timeFormat;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof GWLocale && ((GWLocale) other)._javaLocale.equals(_javaLocale);
  }

  @Override
  public int hashCode() {
    return _javaLocale.hashCode();
  }

  @Override
  public String toString() {
    return _javaLocale.toString();
  }
}
