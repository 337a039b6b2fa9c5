// Stand-in for the host platform, not module code: messages shown on the current page.
package gw.api.util;

import com.elnovio.pl.web.controller.WebController;

/**
 * Adds messages to the page of the current request.
 */
public class LocationUtil {

  /**
   * Adds a warning shown on the page rendered for the current request.
   */
  public static void addRequestScopedWarningMessage(String message) {
    WebController.getInstance().getRequest().addWarningMessage(message);
  }

  /**
   * Adds an error shown on the page rendered for the current request.
   */
  public static void addRequestScopedErrorMessage(String message) {
    WebController.getInstance().getRequest().addErrorMessage(message);
  }

  private LocationUtil() {
  }
}
