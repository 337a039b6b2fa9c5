// Stand-in for the host platform, not module code: a display key and the display strings file.
package com.elnovio.pl.system.locale;

import gw.pl.logging.LoggerCategory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * A display key: the name of a user-visible string. The strings are read once from the classpath resource
 * {@value #RESOURCE} (java.util.Properties format); a value given arguments is formatted with
 * {@link MessageFormat} ({0}, {1}, ...). A key missing from the file gives the key itself, followed by
 * its arguments, and a warning in the log.
 */
public class DisplayKey {
  public static final String RESOURCE = "/bizrules-display.properties";

  private static volatile Properties _strings;

  private final String _key;

  public DisplayKey(String key) {
    _key = key;
  }

  public String getKey() {
    return _key;
  }

  /**
   * The display string of this key, with the arguments filled in.
   */
  public String getValue(Object... args) {
    return lookup(_key, args);
  }

  @Override
  public String toString() {
    return getValue();
  }

  /**
   * The display string of the key, with the arguments filled in.
   */
  public static String lookup(String key, Object... args) {
    String text = getStrings().getProperty(key);
    if (text == null) {
      LoggerCategory.CONFIG.warn("Display key {} is not defined in {}", key, RESOURCE);
      StringBuilder missing = new StringBuilder(key);
      if (args != null) {
        for (Object arg : args) {
          missing.append(' ').append(arg);
        }
      }
      return missing.toString();
    }
    if (args == null || args.length == 0) {
      return text;
    }
    return MessageFormat.format(text, args);
  }

  private static Properties getStrings() {
    Properties strings = _strings;
    if (strings == null) {
      synchronized (DisplayKey.class) {
        strings = _strings;
        if (strings == null) {
          strings = new Properties();
          try (InputStream in = DisplayKey.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
              LoggerCategory.CONFIG.warn("Display strings file {} is not on the classpath", RESOURCE);
            } else {
              strings.load(in);
            }
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
          _strings = strings;
        }
      }
    }
    return strings;
  }
}
