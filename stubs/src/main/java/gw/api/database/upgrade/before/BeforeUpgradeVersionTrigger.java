// Stand-in for the host platform, not module code: a database change run before the upgrade of the data model.
package gw.api.database.upgrade.before;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.commons.typelist.TypeListImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.database.Database;
import com.elnovio.pl.system.database.DatabaseDependencies;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.TypeKey;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A change of the stored data run before the data model is upgraded (by
 * {@code com.elnovio.pl.system.database.upgrade.BeforeUpgradeTriggers}), from a minor data model version on. Over
 * the in-memory store a table is the rows of a root entity type, named after it; a column is a value name of its rows:
 * the properties of the root type and its subtypes, plus the columns the database created, minus those it dropped
 * (see {@link Database}). A typekey column holds the typekey's ID (its 1-based position in its typelist) in SQL; the
 * store keeps the typekey itself.
 */
public abstract class BeforeUpgradeVersionTrigger {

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

  /** Whether the trigger checks the version itself (then it runs whatever the stored version). */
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
      _name = name;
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
          IEntityPropertyInfo property = findProperty(column.getName());
          values.put(property != null ? property.getName() : column.getName(), storable(property, value));
          return this;
        }

        @Override
        public int execute() {
          return setOnEveryRow(values);
        }
      };
    }

    int setOnEveryRow(Map<String, Object> values) {
      List<EntityRow> rows = EntityStore.get().getRows(_rootType);
      for (EntityRow row : rows) {
        EntityStore.get().update(row.getKey(), values);
      }
      return rows.size();
    }

    /** The property of the root type or a subtype with that column name, or null. */
    IEntityPropertyInfo findProperty(String columnName) {
      if (_rootType == null) {
        return null;
      }
      for (IEntityType type : EntityTypeImpl.getAllEntityTypes()) {
        if (EntityTypeImpl.rootOf(type) == _rootType) {
          for (IEntityPropertyInfo property : type.getTypeInfo_Entity().getProperties()) {
            if (property.getName().equalsIgnoreCase(columnName)) {
              return property;
            }
          }
        }
      }
      return null;
    }

    /** A typekey column's integer ID as the typekey the store keeps; any other value as given. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object storable(IEntityPropertyInfo property, Object value) {
      if (property instanceof IColumnPropertyInfo && value instanceof Integer
          && TypeKey.class.isAssignableFrom(((IColumnPropertyInfo) property).getColumnClass())) {
        Class typeKeyClass = ((IColumnPropertyInfo) property).getColumnClass();
        List<? extends TypeKey> keys = TypeListImpl.of(typeKeyClass).getTypeKeys(true);
        return keys.get((Integer) value - 1);
      }
      return value;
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
      Database database = DatabaseDependencies.getDatabase();
      if (database.isColumnCreated(_table._name, _name)) {
        return true;
      }
      return _table.findProperty(_name) != null && !database.isColumnDropped(_table._name, _name);
    }

    @Override
    public void create() {
      DatabaseDependencies.getDatabase().createColumn(_table._name, _name);
    }

    @Override
    public void drop() {
      DatabaseDependencies.getDatabase().dropColumn(_table._name, _name);
      if (_table.exists()) {
        IEntityPropertyInfo property = _table.findProperty(_name);
        Map<String, Object> cleared = new HashMap<>();
        cleared.put(property != null ? property.getName() : _name, null);
        _table.setOnEveryRow(cleared);
      }
    }
  }
}
