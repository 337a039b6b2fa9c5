// Stand-in for the host platform, not module code: a boolean configuration parameter.
package gw.api.system;

import java.util.Map;

/**
 * A configuration parameter holding a Boolean ("true" or "false" in a system property).
 */
public class BooleanParameterKey extends ParameterKey<Boolean> {
  @SuppressWarnings("rawtypes")
  public BooleanParameterKey(Map allKeys, String name, boolean required, Boolean defaultValue) {
    super(allKeys, name, required, defaultValue);
  }

  @Override
  protected Boolean parseValue(String text) {
    if (text.equalsIgnoreCase("true")) {
      return Boolean.TRUE;
    }
    if (text.equalsIgnoreCase("false")) {
      return Boolean.FALSE;
    }
    throw new IllegalArgumentException("Parameter " + getName() + " must be true or false, not \"" + text + "\"");
  }
}
