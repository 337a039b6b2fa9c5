// Stand-in for the host platform, not module code: a database change run before the upgrade of the data model.
package gw.api.database.upgrade.before;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.TypeKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A change of the stored data run before the data model is upgraded, from a minor version on. Over the in-memory
 * store a table is the rows of a root entity type (named after it) and a column a value name of its rows: the
 * properties of the root type and its subtypes, plus the columns triggers create, minus those they drop.
 */
public abstract class BeforeUpgradeVersionTrigger {

  private static final Map<String, Set<String>> CREATED_COLUMNS = new HashMap<>();
  private static final Map<String, Set<String>> DROPPED_COLUMNS = new HashMap<>();

  private final int _minorVersionWhenTriggerIsApplicable;

  protected BeforeUpgradeVersionTrigger(int minorVersionWhenTriggerIsApplicable) {
    _minorVersionWhenTriggerIsApplicable = minorVersionWhenTriggerIsApplicable;
  }

  /** The minor data model version from which the trigger applies. */
  public int getMinorVersionWhenTriggerIsApplicable() {
    return _minorVersionWhenTriggerIsApplicable;
  }

  /** Makes the change. */
  public abstract void execute();

  /** Whether the trigger checks the version itself. */
  public abstract boolean hasVersionCheck();

  /** What the trigger does, or null. */
  public abstract String getDescription();

  /** The table with that name (existing or not). */
  protected IBeforeUpgradeTable getTable(String tableName) {
    return new StoreTable(tableName);
  }

  /** The ID of the entity type's key in its subtype typelist (its 1-based position there), or null. */
  protected Integer getTypeKeyID(IEntityType entityType) {
    TypeKey key = entityType.getSubtypeTypeKey();
    if (key == null) {
      return null;
    }
    List<? extends TypeKey> keys = key.getIntrinsicType().getTypeKeys(true);
    return keys.indexOf(key) + 1;
  }

  private static IEntityType findRootType(String tableName) {
    for (IEntityType type : EntityTypeImpl.getAllEntityTypes()) {
      if (EntityTypeImpl.rootOf(type) == type && type.getRelativeName().equalsIgnoreCase(tableName)) {
        return type;
      }
    }
    return null;
  }

  /** A table over the rows of a root entity type. */
  private static final class StoreTable implements IBeforeUpgradeTable {

    private final String _name;
    private final IEntityType _rootType;

    StoreTable(String name) {
      _name = name.toLowerCase();
      _rootType = findRootType(name);
    }

    @Override
    public boolean exists() {
      return _rootType != null;
    }

    @Override
    public IBeforeUpgradeColumn getColumn(String name) {
      return new StoreColumn(this, name);
    }

    @Override
    public IBeforeUpgradeUpdateBuilder update() {
      Map<String, Object> values = new LinkedHashMap<>();
      return new IBeforeUpgradeUpdateBuilder() {
        @Override
        public IBeforeUpgradeUpdateBuilder set(IBeforeUpgradeColumn column, Object value) {
          values.put(column.getName(), value);
          return this;
        }

        @Override
        public int execute() {
          List<EntityRow> rows = EntityStore.get().getRows(_rootType);
          for (EntityRow row : rows) {
            EntityStore.get().update(row.getKey(), values);
          }
          return rows.size();
        }
      };
    }

    boolean hasProperty(String columnName) {
      for (IEntityType type : EntityTypeImpl.getAllEntityTypes()) {
        if (EntityTypeImpl.rootOf(type) == _rootType) {
          for (IEntityPropertyInfo property : type.getTypeInfo_Entity().getProperties()) {
            if (property.getName().equalsIgnoreCase(columnName)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  /** A column of a table. */
  private static final class StoreColumn implements IBeforeUpgradeColumn {

    private final StoreTable _table;
    private final String _name;

    StoreColumn(StoreTable table, String name) {
      _table = table;
      _name = name;
    }

    @Override
    public String getName() {
      return _name;
    }

    @Override
    public boolean exists() {
      synchronized (CREATED_COLUMNS) {
        String column = _name.toLowerCase();
        if (CREATED_COLUMNS.getOrDefault(_table._name, Set.of()).contains(column)) {
          return true;
        }
        return _table.exists() && _table.hasProperty(_name)
            && !DROPPED_COLUMNS.getOrDefault(_table._name, Set.of()).contains(column);
      }
    }

    @Override
    public void create() {
      synchronized (CREATED_COLUMNS) {
        CREATED_COLUMNS.computeIfAbsent(_table._name, t -> new HashSet<>()).add(_name.toLowerCase());
        DROPPED_COLUMNS.getOrDefault(_table._name, new HashSet<>()).remove(_name.toLowerCase());
      }
    }

    @Override
    public void drop() {
      synchronized (CREATED_COLUMNS) {
        CREATED_COLUMNS.getOrDefault(_table._name, new HashSet<>()).remove(_name.toLowerCase());
        DROPPED_COLUMNS.computeIfAbsent(_table._name, t -> new HashSet<>()).add(_name.toLowerCase());
      }
    }
  }
}
