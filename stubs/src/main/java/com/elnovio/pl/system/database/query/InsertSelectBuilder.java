// Stand-in for the host platform, not module code: an INSERT ... SELECT into the store.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import com.elnovio.pl.system.database.impl.Values;
import gw.api.database.ColumnRef;
import gw.api.database.Query;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IQueryablePropertyInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inserts one row into the target type per row the source query selects (one per joined tuple, as SQL does),
 * each column a constant or a column of the source query, directly in the store.
 */
public class InsertSelectBuilder {

  private final IEntityType _targetType;
  private final Query<?> _sourceQuery;
  private final Map<IEntityPropertyInfo, Object> _columns = new LinkedHashMap<>();

  public InsertSelectBuilder(IEntityType targetType, IEntityType sourceType) {
    _targetType = targetType;
    _sourceQuery = new Query<>(sourceType);
  }

  /** The query selecting the source rows. */
  public Query<?> getSourceQuery() {
    return _sourceQuery;
  }

  /** Gives the target column a constant, or the value of a column ({@link ColumnRef}) of the source query. */
  public InsertSelectBuilder mapColumn(IQueryablePropertyInfo property, Object value) {
    _columns.put((IEntityPropertyInfo) property, value);
    return this;
  }

  /** Runs the insert; gives the number of rows inserted. */
  public int execute() {
    // The source is read completely before anything is written, as the statement sees the store as it was.
    List<Map<TableObject, StoredRow>> tuples =
        _sourceQuery.getModel().evaluate(Collections.emptyMap(), Collections.emptyList());
    for (Map<TableObject, StoredRow> tuple : tuples) {
      Map<IEntityPropertyInfo, Object> values = new LinkedHashMap<>();
      for (Map.Entry<IEntityPropertyInfo, Object> column : _columns.entrySet()) {
        Object value = column.getValue();
        values.put(column.getKey(), value instanceof ColumnRef ? Values.valueOf((ColumnRef) value, tuple) : value);
      }
      StoreAccess.insert(_targetType, values);
    }
    return tuples.size();
  }
}
