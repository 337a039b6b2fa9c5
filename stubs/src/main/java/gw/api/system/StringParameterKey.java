// Stand-in for the host platform, not module code: a string configuration parameter.
package gw.api.system;

import java.util.Map;

/**
 * A configuration parameter holding a String.
 */
public class StringParameterKey extends ParameterKey<String> {
  @SuppressWarnings("rawtypes")
  public StringParameterKey(Map allKeys, String name, boolean required, String defaultValue) {
    this(allKeys, name, required, defaultValue, null, false);
  }

  /**
   * The stand-in does not use the last two arguments.
   */
  @SuppressWarnings("rawtypes")
  public StringParameterKey(Map allKeys, String name, boolean required, String defaultValue, String description, boolean sensitive) {
    super(allKeys, name, required, defaultValue);
  }

  /**
   * Lets the value be null: an empty system property then gives null.
   */
  public StringParameterKey nullOK() {
    markNullOK();
    return this;
  }

  @Override
  protected String parseValue(String text) {
    return text;
  }
}
