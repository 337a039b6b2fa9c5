// Stand-in for the host platform, not module code: the in-memory database every bundle commits to.
package com.elnovio.pl.domain.persistence.core.impl;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import com.elnovio.pl.system.exception.ConcurrentDataChangeException;

import gw.api.system.PLConfigParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The committed rows of every entity, by key. Bundles read rows from here and write their changes at commit;
 * queries enumerate rows; bulk builders insert, update and delete rows. Listeners hear of every change.
 */
public final class EntityStore {

  /** Told of every change after it is written. */
  public interface Listener {

    /** The rows with these keys (of these concrete types) were inserted, updated or deleted. */
    void rowsChanged(Collection<Key> keys, Set<IEntityType> types);
  }

  /** One change of a commit: an insert or update (values given) or a delete (values null). */
  public static final class Change {
    final Key _key;
    final IEntityType _type;
    final Map<String, Object> _values;
    final Integer _expectedVersion;

    /**
     * @param expectedVersion the version the changed bean was read with (null for an insert); a stored row of
     *                        another version (or a missing row) fails the commit with ConcurrentDataChangeException
     */
    public Change(Key key, IEntityType type, Map<String, Object> values, Integer expectedVersion) {
      _key = key;
      _type = type;
      _values = values;
      _expectedVersion = expectedVersion;
    }
  }

  private static final EntityStore INSTANCE = new EntityStore();

  private final Map<Key, EntityRow> _rows = new LinkedHashMap<>();
  private final AtomicLong _nextId = new AtomicLong(1);
  private final List<Listener> _listeners = new CopyOnWriteArrayList<>();

  private EntityStore() {
  }

  /** The store. */
  public static EntityStore get() {
    return INSTANCE;
  }

  /** A new ID value, unique over every entity. */
  public long nextId() {
    return _nextId.getAndIncrement();
  }

  /** Adds a listener told of every change. */
  public void addListener(Listener listener) {
    _listeners.add(listener);
  }

  /** The committed row with that key, or null. */
  public synchronized EntityRow getRow(Key key) {
    return _rows.get(key);
  }

  /** The committed rows whose type is the given type or below it (entity-level interfaces included). */
  public synchronized List<EntityRow> getRows(IEntityType type) {
    Class<?> typeClass = type.getBackingClass();
    List<EntityRow> rows = new ArrayList<>();
    for (EntityRow row : _rows.values()) {
      if (typeClass.isAssignableFrom(row.getType().getBackingClass())) {
        rows.add(row);
      }
    }
    return rows;
  }

  /** Writes a commit: every change or none. Returns the new rows by key. */
  public Map<Key, EntityRow> write(List<Change> changes) {
    Map<Key, EntityRow> written = new LinkedHashMap<>();
    Set<IEntityType> types = new LinkedHashSet<>();
    synchronized (this) {
      for (Change change : changes) {
        if (change._expectedVersion != null) {
          EntityRow row = _rows.get(change._key);
          if (row == null || row.getVersion() != change._expectedVersion) {
            throw new ConcurrentDataChangeException(change._key + " was changed or removed by another transaction");
          }
        }
      }
      Date now = new Date();
      for (Change change : changes) {
        types.add(change._type);
        if (change._values == null) {
          _rows.remove(change._key);
          continue;
        }
        EntityRow old = _rows.get(change._key);
        Map<String, Object> values = new HashMap<>(change._values);
        values.remove("ID");
        values.remove("BeanVersion");
        if (old == null) {
          values.putIfAbsent("CreateTime", now);
        }
        values.put("UpdateTime", now);
        if (values.get("PublicID") == null) {
          values.put("PublicID", publicIdFor(change._key));
        }
        EntityRow row = new EntityRow(change._key, change._type, values, old == null ? 0 : old.getVersion() + 1);
        _rows.put(change._key, row);
        written.put(change._key, row);
      }
    }
    fire(new ArrayList<>(changesKeys(changes)), types);
    return written;
  }

  /** Bulk insert of one row (values by property name, a link's value a Key). Returns its key. */
  public Key insert(IEntityType type, Map<String, Object> values) {
    Key key = new Key(type, nextId());
    List<Change> changes = new ArrayList<>();
    changes.add(new Change(key, type, values, null));
    write(changes);
    return key;
  }

  /** Bulk update of one row: sets the given values and bumps its version. False if the row is gone. */
  public boolean update(Key key, Map<String, Object> values) {
    List<Change> changes = new ArrayList<>();
    synchronized (this) {
      EntityRow row = _rows.get(key);
      if (row == null) {
        return false;
      }
      Map<String, Object> merged = new HashMap<>(row.getValues());
      merged.putAll(values);
      changes.add(new Change(key, row.getType(), merged, row.getVersion()));
    }
    write(changes);
    return true;
  }

  /** Bulk delete of one row. False if the row is gone. */
  public boolean delete(Key key) {
    List<Change> changes = new ArrayList<>();
    synchronized (this) {
      EntityRow row = _rows.get(key);
      if (row == null) {
        return false;
      }
      changes.add(new Change(key, row.getType(), null, row.getVersion()));
    }
    write(changes);
    return true;
  }

  /** Drops every row (for tests and a fresh start); listeners hear of it. */
  public void clear() {
    List<Key> keys;
    Set<IEntityType> types = new LinkedHashSet<>();
    synchronized (this) {
      keys = new ArrayList<>(_rows.keySet());
      for (EntityRow row : _rows.values()) {
        types.add(row.getType());
      }
      _rows.clear();
    }
    fire(keys, types);
  }

  private static String publicIdFor(Key key) {
    return PLConfigParameters.PublicIDPrefix.getValue() + ":" + key.getValue();
  }

  private static List<Key> changesKeys(List<Change> changes) {
    List<Key> keys = new ArrayList<>();
    for (Change change : changes) {
      keys.add(change._key);
    }
    return keys;
  }

  private void fire(Collection<Key> keys, Set<IEntityType> types) {
    for (Listener listener : _listeners) {
      listener.rowsChanged(keys, types);
    }
  }
}
