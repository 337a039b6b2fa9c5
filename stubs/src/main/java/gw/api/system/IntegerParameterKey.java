// Stand-in for the host platform, not module code: an integer configuration parameter.
package gw.api.system;

import java.util.Map;

/**
 * A configuration parameter holding an Integer, optionally within a declared range.
 */
public class IntegerParameterKey extends ParameterKey<Integer> {
  private final Integer _minimum;
  private final Integer _maximum;

  @SuppressWarnings("rawtypes")
  public IntegerParameterKey(Map allKeys, String name, boolean required, Integer defaultValue) {
    this(allKeys, name, required, defaultValue, null, null);
  }

  @SuppressWarnings("rawtypes")
  public IntegerParameterKey(Map allKeys, String name, boolean required, Integer defaultValue, Integer minimum, Integer maximum) {
    super(allKeys, name, required, defaultValue);
    _minimum = minimum;
    _maximum = maximum;
  }

  /**
   * Marks the value as changeable while the server runs; the stand-in reads every value at each use anyway.
   */
  public IntegerParameterKey withDynamic() {
    return this;
  }

  @Override
  protected Integer parseValue(String text) {
    int value = Integer.parseInt(text);
    if ((_minimum != null && value < _minimum) || (_maximum != null && value > _maximum)) {
      throw new IllegalArgumentException("Parameter " + getName() + " must be between " + _minimum + " and " + _maximum + ", not " + value);
    }
    return value;
  }
}
