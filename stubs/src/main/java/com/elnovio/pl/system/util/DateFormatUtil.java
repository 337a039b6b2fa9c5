// Stand-in for the host platform, not module code: date formats of the current locale.
package com.elnovio.pl.system.util;

import com.elnovio.commons.metadata.MetadataDependencies;

import gw.i18n.DateTimeFormat;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Builds the date formats of the current locale.
 */
public final class DateFormatUtil {
  private DateFormatUtil() {
  }

  /**
   * The format of a date (and time, unless timeFormat is null) in the current locale.
   */
  public static DateFormat getOutputDateFormat(DateTimeFormat dateFormat, DateTimeFormat timeFormat) {
    Locale locale = MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale().getJavaLocale();
    if (timeFormat == null) {
      return DateFormat.getDateInstance(dateFormat.getJavaStyle(), locale);
    }
    if (dateFormat == null) {
      return DateFormat.getTimeInstance(timeFormat.getJavaStyle(), locale);
    }
    return DateFormat.getDateTimeInstance(dateFormat.getJavaStyle(), timeFormat.getJavaStyle(), locale);
  }
}
