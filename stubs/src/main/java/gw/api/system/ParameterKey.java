// Stand-in for the host platform, not module code: a declared configuration parameter.
package gw.api.system;

import java.util.Map;

/**
 * A configuration parameter: its value is the default given in its declaration unless a Java system
 * property of the same name is set, which is read at every {@link #getValue()}.
 */
public abstract class ParameterKey<T> {
  private final String _name;
  private final T _defaultValue;
  private boolean _nullOK;

  /**
   * Creates the key and enters it in the declaring class's map under its name. The stand-in does not use
   * the required flag.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  protected ParameterKey(Map allKeys, String name, boolean required, T defaultValue) {
    _name = name;
    _defaultValue = defaultValue;
    allKeys.put(name, this);
  }

  public String getName() {
    return _name;
  }

  protected void markNullOK() {
    _nullOK = true;
  }

  /**
   * The value of the system property named after the parameter, converted, or else the default.
   */
  public T getValue() {
    String text = System.getProperty(_name);
    if (text == null) {
      return _defaultValue;
    }
    if (text.isEmpty() && _nullOK) {
      return null;
    }
    return parseValue(text.trim());
  }

  /**
   * Converts the text of a system property to the parameter's type.
   */
  protected abstract T parseValue(String text);

  @Override
  public String toString() {
    return _name;
  }
}
