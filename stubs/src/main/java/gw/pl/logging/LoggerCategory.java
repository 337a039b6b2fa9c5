// Stand-in for the host platform, not module code: named logger categories over slf4j.
package gw.pl.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and remembers the platform's named loggers; a child logger is named "parent.child".
 */
public class LoggerCategory {
  private static final Map<String, Logger> _loggersByName = new ConcurrentHashMap<>();

  public static final Logger CONFIG = createLogger("Config");

  protected LoggerCategory() {
  }

  /**
   * Returns the logger of that name, creating and remembering it on the first call.
   */
  public static Logger createLogger(String name) {
    return _loggersByName.computeIfAbsent(name, LoggerFactory::getLogger);
  }

  public static Logger createLogger(Logger parent, String childName) {
    return createLogger(parent.getName() + "." + childName);
  }

  /**
   * The logger created under that name, or null if none was.
   */
  public static Logger forName(String name) {
    return _loggersByName.get(name);
  }
}
