// Stand-in for the host platform, not module code: a typefilter, a named subset of a typelist.
package com.elnovio.commons.typelist;

import gw.entity.TypeKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A typefilter ({@code TF_X} constant of a typekey class): a named subset of the typelist's keys.
 */
public class TypeFilter<T extends TypeKey> {

  private final String _name;
  private final List<T> _keys;

  @SafeVarargs
  public TypeFilter(String name, T... keys) {
    _name = name;
    _keys = Collections.unmodifiableList(Arrays.asList(keys));
  }

  /** The filter's name. */
  public String getName() {
    return _name;
  }

  /** The keys of the filter. */
  public List<T> getTypeKeys() {
    return _keys;
  }

  /** Whether the key is in the filter. */
  public boolean contains(T key) {
    return _keys.contains(key);
  }
}
