/*
 * Holds one warning message and one alert flag in static fields shared by every caller in the
 * process; the alert bar shows only when the flag is set and the message is non-empty.
 */
package gw.bizrules.pcf;

public class SelectedRulesWarningHelper
{
  private static boolean _showAlertBar = false;
  private static String _warningMessage = "";

  public static void showWarning(boolean isShowAlertBar, String warningMessage) {
    _showAlertBar = isShowAlertBar;
    _warningMessage = warningMessage;
  }

  public static boolean showWarningAlertBar() {
    return "".equals(_warningMessage) ? false: _showAlertBar;
  }

  public static String getWarningMessage() {
    return _warningMessage;
  }
  public static void resetWarning() {
    _showAlertBar = false;
    _warningMessage = "";
  }
}
