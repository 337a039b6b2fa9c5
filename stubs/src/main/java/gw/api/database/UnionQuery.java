// Stand-in for the host platform, not module code: the union of the beans of queries.
package gw.api.database;

import com.elnovio.pl.system.database.impl.StoredRow;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The distinct root beans of several queries.
 */
final class UnionQuery<T> implements IQuery<T> {

  private final List<IQuery<T>> _parts = new ArrayList<>();

  UnionQuery(IQuery<T> first, IQuery<T> second) {
    _parts.add(first);
    _parts.add(second);
  }

  private List<StoredRow> rows() {
    Map<Key, StoredRow> rows = new LinkedHashMap<>();
    for (IQuery<T> part : _parts) {
      for (StoredRow row : rowsOf(part)) {
        rows.putIfAbsent(row.getKey(), row);
      }
    }
    List<StoredRow> result = new ArrayList<>(rows.values());
    // In this stub the union comes back sorted by key ID, while the SQL UNION the platform runs
    // sets no order.
    result.sort(Comparator.comparingLong(row -> row.getKey().getValue()));
    return result;
  }

  private static List<StoredRow> rowsOf(IQuery<?> part) {
    if (part instanceof UnionQuery) {
      return ((UnionQuery<?>) part).rows();
    }
    if (part instanceof Table) {
      return ((Table<?>) part).getQuery().getModel().selectRootRows();
    }
    return ((Query<?>) part).getModel().selectRootRows();
  }

  @Override
  public <R extends T> IQueryBeanResult<R> select() {
    return new QueryBeanResult<>(this::rows);
  }

  @Override
  public IQuery<T> union(IQuery<T> other) {
    UnionQuery<T> union = new UnionQuery<>(this, other);
    return union;
  }
}
