// Stand-in for the host platform, not module code: the property path of a selected or ordering column.
package com.elnovio.commons.system.database;

import com.elnovio.pl.system.database.TableObject;
import com.google.common.collect.ImmutableList;
import gw.entity.IEntityPropertyInfo;

import java.util.List;

/**
 * A column of a query: a table of the query (null for its root table) and a property path from that table, each
 * property but the last a link.
 */
public final class QueryColumnBeanPath {

  private final List<IEntityPropertyInfo> _path;
  private final TableObject _table;

  public QueryColumnBeanPath(IEntityPropertyInfo property, TableObject table) {
    this(ImmutableList.of(property), table);
  }

  public QueryColumnBeanPath(List<IEntityPropertyInfo> path, TableObject table) {
    _path = ImmutableList.copyOf(path);
    _table = table;
  }

  /** The properties followed from the table, the last one giving the value. */
  public List<IEntityPropertyInfo> getPath() {
    return _path;
  }

  /** The table the path starts from, or null for the root table of the query. */
  public TableObject getTable() {
    return _table;
  }
}
