// Stand-in for the host platform, not module code: a reference to a column of a table of a query.
package gw.api.database;

import com.elnovio.pl.system.database.TableObject;
import gw.entity.IEntityPropertyInfo;

/**
 * A column of one table of a query (the root table, a joined table or a subselect's table), usable as the
 * operand of a comparison or as the value of an insert-select column.
 */
public final class ColumnRef {

  private final TableObject _table;
  private final IEntityPropertyInfo _property;

  public ColumnRef(TableObject table, IEntityPropertyInfo property) {
    _table = table;
    _property = property;
  }

  /** The table the column belongs to. */
  public TableObject getTable() {
    return _table;
  }

  /** The column's property. */
  public IEntityPropertyInfo getProperty() {
    return _property;
  }

  @Override
  public String toString() {
    return _table + "." + _property.getName();
  }
}
