// Stand-in for the host platform, not module code: conversions of values to display text.
package gw.lang.parser;

import java.util.Date;

/**
 * Formats values for display.
 */
public interface ICoercionManager {

  /** The date in the current locale's format of that style (e.g. {@code SHORT}). */
  String formatDate(Date date, String formatStyle);

  /** The time of day in the current locale's format of that style (e.g. {@code SHORT}). */
  String formatTime(Date date, String formatStyle);
}
