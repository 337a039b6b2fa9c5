// Stand-in for the host platform, not module code: a multi-row INSERT into the store, one row per source object.
package com.elnovio.pl.system.database.query;

import com.elnovio.pl.system.database.impl.StoreAccess;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IQueryablePropertyInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Inserts one row per source object, each column's value computed from the object, directly in the store.
 */
public class BulkInsertBuilder<T> {

  private final IEntityType _entityType;
  private final Map<IEntityPropertyInfo, Function<? super T, ?>> _columns = new LinkedHashMap<>();

  public BulkInsertBuilder(IEntityType entityType) {
    _entityType = entityType;
  }

  /** Gives the column the value the function computes from each source object. */
  @SuppressWarnings("unchecked")
  public <S extends T> BulkInsertBuilder<S> mapColumn(IQueryablePropertyInfo property, Function<S, ?> value) {
    BulkInsertBuilder<S> self = (BulkInsertBuilder<S>) this;
    self._columns.put((IEntityPropertyInfo) property, (Function<? super S, ?>) value);
    return self;
  }

  /** Runs the insert; gives the number of rows inserted. */
  public int execute(List<? extends T> sources) {
    for (T source : sources) {
      Map<IEntityPropertyInfo, Object> values = new LinkedHashMap<>();
      for (Map.Entry<IEntityPropertyInfo, Function<? super T, ?>> column : _columns.entrySet()) {
        values.put(column.getKey(), column.getValue().apply(source));
      }
      StoreAccess.insert(_entityType, values);
    }
    return sources.size();
  }
}
