// Stand-in for the host platform, not module code: the platform's logger categories, base of module ones.
package gw.api.system;

import gw.pl.logging.LoggerCategory;

/**
 * The platform logger categories; modules extend it to declare their own with {@code createLogger}.
 */
public class PLLoggerCategory extends LoggerCategory {
  protected PLLoggerCategory() {
  }
}
