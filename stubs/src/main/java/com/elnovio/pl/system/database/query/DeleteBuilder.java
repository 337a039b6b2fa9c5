// Stand-in for the host platform, not module code: a bulk DELETE over the committed rows.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import gw.api.database.Query;
import gw.entity.IEntityType;

import java.util.List;

/**
 * Deletes every committed row its query selects, directly in the store (no bundle, no callbacks).
 */
public class DeleteBuilder<T> {

  private final Query<T> _query;

  /** Deletes the rows of the entity type that {@link #getQuery()} selects (all of them if it is not restricted). */
  public DeleteBuilder(IEntityType entityType) {
    this(new Query<>(entityType));
  }

  /** Deletes the rows the query selects. */
  public DeleteBuilder(Query<T> query) {
    _query = query;
  }

  /** The query selecting the rows to delete. */
  public Query<T> getQuery() {
    return _query;
  }

  /** Runs the delete; gives the number of rows deleted. */
  public int execute() {
    List<StoredRow> rows = _query.getModel().selectRootRows();
    for (StoredRow row : rows) {
      StoreAccess.delete(row.getKey());
    }
    return rows.size();
  }
}
