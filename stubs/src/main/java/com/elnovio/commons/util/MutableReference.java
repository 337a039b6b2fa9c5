// Stand-in for the host platform, not module code: a settable holder of one value.
package com.elnovio.commons.util;

/**
 * Holds one value that may be replaced, e.g. to get a result out of a lambda.
 */
public class MutableReference<T> {
  private T _value;

  public MutableReference() {
  }

  public MutableReference(T value) {
    _value = value;
  }

  public T get() {
    return _value;
  }

  public void set(T value) {
    _value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(_value);
  }
}
