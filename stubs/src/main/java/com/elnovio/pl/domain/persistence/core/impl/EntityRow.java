// Stand-in for the host platform, not module code: one committed row of the in-memory store.
package com.elnovio.pl.domain.persistence.core.impl;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A committed row: its key, concrete entity type, bean version and column values by property name (a link's
 * value is the target's Key; arrays are not stored). Rows handed out are copies.
 */
public final class EntityRow {

  private final Key _key;
  private final IEntityType _type;
  private final Map<String, Object> _values;
  private final int _version;

  public EntityRow(Key key, IEntityType type, Map<String, Object> values, int version) {
    _key = key;
    _type = type;
    _values = new HashMap<>(values);
    _version = version;
  }

  /** The row's ID. */
  public Key getKey() {
    return _key;
  }

  /** The row's concrete entity type. */
  public IEntityType getType() {
    return _type;
  }

  /** The row's bean version. */
  public int getVersion() {
    return _version;
  }

  /** The value of the column or link with that name ("ID" gives the key, "BeanVersion" the version). */
  public Object getValue(String propertyName) {
    if ("ID".equals(propertyName)) {
      return _key;
    }
    if ("BeanVersion".equals(propertyName)) {
      return _version;
    }
    return _values.get(propertyName);
  }

  /** Every stored value by property name. */
  public Map<String, Object> getValues() {
    return Collections.unmodifiableMap(_values);
  }

  @Override
  public String toString() {
    return _key + _values.toString();
  }
}
