// Stand-in for the host platform, not module code: a map with case-insensitive string keys.
package gw.util;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A map whose String keys are compared without regard to case ("Foo" and "FOO" are the same key).
 */
public class CiHashMap<K, V> extends TreeMap<K, V> {
  private static final Comparator<Object> CASE_INSENSITIVE = (first, second) -> ((String) first).compareToIgnoreCase((String) second);

  public CiHashMap() {
    super(CASE_INSENSITIVE);
  }
}
