// Stand-in for the host platform, not module code: how the query engine reads and compares column values.
package com.elnovio.pl.system.database.impl;

import com.elnovio.pl.system.database.TableObject;
import gw.api.database.ColumnRef;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reading column values from tuples and comparing them as a database would: IDs and links compare by their
 * number, beans by their ID, integral numbers by their long value.
 */
public final class Values {

  private Values() {
  }

  /** The value in the comparable form: a bean or Key becomes its ID number, an integral number a Long. */
  public static Object normalize(Object value) {
    if (value instanceof Bean) {
      return ((Bean) value).getID().getValue();
    }
    if (value instanceof Key) {
      return ((Key) value).getValue();
    }
    if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    return value;
  }

  /** The value of the column in the tuple. */
  public static Object valueOf(ColumnRef column, Map<TableObject, StoredRow> tuple) {
    StoredRow row = tuple.get(column.getTable());
    if (row == null) {
      throw new IllegalStateException("The column " + column + " belongs to no table of the query");
    }
    return row.getValue(column.getProperty());
  }

  /** The value reached from the row through the path (links followed forward), or null. */
  public static Object valueOfPath(StoredRow row, List<IEntityPropertyInfo> path) {
    StoredRow current = row;
    for (int i = 0; i < path.size() - 1; i++) {
      Object linked = current.getValue(path.get(i));
      if (linked == null) {
        return null;
      }
      current = StoreAccess.getRow(toKey(path.get(i), linked));
      if (current == null) {
        return null;
      }
    }
    return current.getValue(path.get(path.size() - 1));
  }

  /** The value as a Key when the column is a link (the store keeps Keys; numbers are turned into Keys). */
  public static Key toKey(IEntityPropertyInfo property, Object value) {
    if (value instanceof Key) {
      return (Key) value;
    }
    if (value instanceof Bean) {
      return ((Bean) value).getID();
    }
    return new Key(((ILinkPropertyInfo) property).getFeatureType_Entity(), ((Number) value).longValue());
  }

  /** Orders values ascending, nulls first. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final Comparator<Object> ORDER = (left, right) -> {
    Object a = normalize(left);
    Object b = normalize(right);
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return ((Comparable) a).compareTo(b);
  };
}
