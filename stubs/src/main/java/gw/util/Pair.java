// Stand-in for the host platform, not module code: an immutable pair of values.
package gw.util;

import java.util.Objects;

/**
 * An immutable pair of values, compared by value.
 */
public class Pair<F, S> {
  private final F _first;
  private final S _second;

  public Pair(F first, S second) {
    _first = first;
    _second = second;
  }

  public static <F, S> Pair<F, S> make(F first, S second) {
    return new Pair<>(first, second);
  }

  public F getFirst() {
    return _first;
  }

  public S getSecond() {
    return _second;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Pair)) {
      return false;
    }
    Pair<?, ?> pair = (Pair<?, ?>) other;
    return Objects.equals(_first, pair._first) && Objects.equals(_second, pair._second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_first, _second);
  }

  @Override
  public String toString() {
    return "(" + _first + ", " + _second + ")";
  }
}
