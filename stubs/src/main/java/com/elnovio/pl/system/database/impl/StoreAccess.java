// Stand-in for the host platform, not module code: the query engine's access to the in-memory store.
package com.elnovio.pl.system.database.impl;

import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How queries and bulk statements read and write the committed rows of the in-memory store. The store tells its
 * listeners (the shared read-only bundle, the caches) of every bulk write itself.
 */
public final class StoreAccess {

  private StoreAccess() {
  }

  /** The committed rows of the entity type and its subtypes. */
  public static List<StoredRow> getRows(IEntityType entityType) {
    List<StoredRow> rows = new ArrayList<>();
    for (EntityRow row : EntityStore.get().getRows(entityType)) {
      rows.add(new Row(row));
    }
    return rows;
  }

  /** The committed row with that ID, or null. */
  public static StoredRow getRow(Key key) {
    EntityRow row = EntityStore.get().getRow(key);
    return row == null ? null : new Row(row);
  }

  /** The bean with that ID loaded into the shared read-only bundle, or null if it is gone. */
  public static Object loadBean(Key key) {
    return ReadOnlyBundle.getSharedInstance().loadBean(key);
  }

  /** Writes a new row of the entity type with those column values, unmapped columns their default; gives its ID. */
  public static Key insert(IEntityType entityType, Map<IEntityPropertyInfo, Object> values) {
    Map<String, Object> row = storable(values);
    for (IEntityPropertyInfo property : entityType.getTypeInfo_Entity().getProperties()) {
      if (property instanceof IColumnPropertyInfo && !row.containsKey(property.getName())) {
        Object defaultValue = ((IColumnPropertyInfo) property).getDefaultValue();
        if (defaultValue != null) {
          row.put(property.getName(), defaultValue);
        }
      }
    }
    return EntityStore.get().insert(entityType, row);
  }

  /** Sets those column values on the committed row. */
  public static void update(Key key, Map<IEntityPropertyInfo, Object> values) {
    EntityStore.get().update(key, storable(values));
  }

  /** Deletes the committed row. */
  public static void delete(Key key) {
    EntityStore.get().delete(key);
  }

  /** The values by property name, in the stored form: a Key for a link, the ID number for a numeric column. */
  private static Map<String, Object> storable(Map<IEntityPropertyInfo, Object> values) {
    Map<String, Object> stored = new LinkedHashMap<>();
    for (Map.Entry<IEntityPropertyInfo, Object> entry : values.entrySet()) {
      stored.put(entry.getKey().getName(), storable(entry.getKey(), entry.getValue()));
    }
    return stored;
  }

  private static Object storable(IEntityPropertyInfo property, Object value) {
    if (value == null) {
      return null;
    }
    if (property instanceof ILinkPropertyInfo) {
      return Values.toKey(property, value);
    }
    Object plain = value instanceof Bean ? ((Bean) value).getID().getValue()
        : value instanceof Key ? ((Key) value).getValue() : value;
    if (property instanceof IColumnPropertyInfo && plain instanceof Number) {
      Class<?> columnClass = ((IColumnPropertyInfo) property).getColumnClass();
      if (columnClass == Long.class || columnClass == long.class) {
        return ((Number) plain).longValue();
      }
      if (columnClass == Integer.class || columnClass == int.class) {
        return ((Number) plain).intValue();
      }
    }
    return plain;
  }

  /** A committed row of the store. */
  private static final class Row implements StoredRow {

    private final EntityRow _row;

    Row(EntityRow row) {
      _row = row;
    }

    @Override
    public Key getKey() {
      return _row.getKey();
    }

    @Override
    public IEntityType getEntityType() {
      return _row.getType();
    }

    @Override
    public Object getValue(IEntityPropertyInfo property) {
      if (property instanceof ILinkPropInfoInternal && ((ILinkPropInfoInternal) property).isOneToOneLink()) {
        throw new IllegalArgumentException("The one-to-one " + property.getName() + " is no column");
      }
      return _row.getValue(property.getName());
    }

    @Override
    public String toString() {
      return _row.toString();
    }
  }
}
