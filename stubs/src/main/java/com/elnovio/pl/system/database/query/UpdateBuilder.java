// Stand-in for the host platform, not module code: a bulk UPDATE over the committed rows.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import gw.api.database.Query;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IQueryablePropertyInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets columns on every committed row its query selects, directly in the store (no bundle, no callbacks).
 */
public class UpdateBuilder<T> {

  private final Query<T> _query;
  private final Map<IEntityPropertyInfo, Object> _values = new LinkedHashMap<>();

  /** Updates the rows of the entity type that {@link #getQuery()} selects (all of them if it is not restricted). */
  public UpdateBuilder(IEntityType entityType) {
    this(new Query<>(entityType));
  }

  /** Updates the rows the query selects. */
  public UpdateBuilder(Query<T> query) {
    _query = query;
  }

  /** The query selecting the rows to update. */
  public Query<T> getQuery() {
    return _query;
  }

  /** Sets the column to the value (a bean or Key for a link) on every row. */
  public UpdateBuilder<T> set(IQueryablePropertyInfo property, Object value) {
    _values.put((IEntityPropertyInfo) property, value);
    return this;
  }

  /** Runs the update; gives the number of rows updated. */
  public int execute() {
    List<StoredRow> rows = _query.getModel().selectRootRows();
    for (StoredRow row : rows) {
      StoreAccess.update(row.getKey(), _values);
    }
    return rows.size();
  }
}
