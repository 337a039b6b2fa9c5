// Stand-in for the host platform, not module code: a single-row INSERT into the store.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.impl.StoreAccess;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IQueryablePropertyInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inserts one row with the mapped column values, directly in the store (no bundle, no callbacks).
 */
public class InsertBuilder {

  private final IEntityType _entityType;
  private final Map<IEntityPropertyInfo, Object> _values = new LinkedHashMap<>();

  public InsertBuilder(IEntityType entityType) {
    _entityType = entityType;
  }

  /** Gives the column that value. */
  public InsertBuilder mapColumn(IQueryablePropertyInfo property, Object value) {
    _values.put((IEntityPropertyInfo) property, value);
    return this;
  }

  /** Runs the insert; gives the number of rows inserted (1). */
  public int execute() {
    StoreAccess.insert(_entityType, _values);
    return 1;
  }
}
