// Stand-in for the host platform, not module code: access to common host services.
package gw.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.elnovio.commons.metadata.MetadataDependencies;
import com.elnovio.commons.metadata.i18n.config.GWLocale;
import gw.lang.parser.ICoercionManager;

/**
 * Common services of the host.
 */
public class CommonServices {
  private static final ICoercionManager COERCION_MANAGER = new ICoercionManager() {
    @Override
    public String formatDate(Date date, String formatStyle) {
      GWLocale locale = MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale();
      DateFormat format = "SHORT".equals(formatStyle)
          ? new SimpleDateFormat(locale.getDateFormat().getShort(), locale.getJavaLocale())
          : DateFormat.getDateInstance(style(formatStyle), locale.getJavaLocale());
      return format.format(date);
    }

    @Override
    public String formatTime(Date date, String formatStyle) {
      GWLocale locale = MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale();
      DateFormat format = "SHORT".equals(formatStyle)
          ? new SimpleDateFormat(locale.getTimeFormat().getShort(), locale.getJavaLocale())
          : DateFormat.getTimeInstance(style(formatStyle), locale.getJavaLocale());
      return format.format(date);
    }
  };

  private CommonServices() {
  }

  /** Formats dates and times in the current locale; the short style uses the locale's short patterns. */
  public static ICoercionManager getCoercionManager() {
    return COERCION_MANAGER;
  }

  private static int style(String formatStyle) {
    switch (formatStyle) {
      case "FULL":
        return DateFormat.FULL;
      case "LONG":
        return DateFormat.LONG;
      default:
        return DateFormat.MEDIUM;
    }
  }
}
