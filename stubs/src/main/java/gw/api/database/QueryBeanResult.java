// Stand-in for the host platform, not module code: the beans a query selects.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import com.elnovio.pl.system.database.impl.Values;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * The beans of the root rows a query selects, loaded into the shared read-only bundle; the rows are read from the
 * store again at each iteration and count.
 */
final class QueryBeanResult<T> implements IQueryBeanResult<T> {

  private final Supplier<List<StoredRow>> _rows;
  private final List<Comparator<StoredRow>> _orderings = new ArrayList<>();

  QueryBeanResult(Supplier<List<StoredRow>> rows) {
    _rows = rows;
  }

  private List<StoredRow> rows() {
    List<StoredRow> rows = new ArrayList<>(_rows.get());
    for (int i = _orderings.size() - 1; i >= 0; i--) {
      rows.sort(_orderings.get(i));
    }
    return rows;
  }

  @SuppressWarnings("unchecked")
  private List<T> beans() {
    List<T> beans = new ArrayList<>();
    for (StoredRow row : rows()) {
      Object bean = StoreAccess.loadBean(row.getKey());
      if (bean != null) {
        beans.add((T) bean);
      }
    }
    return beans;
  }

  @Override
  public Iterator<T> iterator() {
    return beans().iterator();
  }

  @Override
  public int getCount() {
    return _rows.get().size();
  }

  @Override
  public int getCountLimitedBy(int limit) {
    // Counts every matching row and only then caps the number at the limit, so the value matches
    // the platform's limited count, but the counting does not stop once the limit is reached.
    return Math.min(getCount(), limit);
  }

  @Override
  public boolean isEmpty() {
    return _rows.get().isEmpty();
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQueryablePropertyInfo property) {
    _orderings.add(ordering(List.of((IEntityPropertyInfo) property)));
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderBy(IQuerySelectColumn column) {
    QueryColumnBeanPath path = column.getQueryColumnBeanPath();
    _orderings.add(ordering(path.getPath()));
    return this;
  }

  @Override
  public IQueryBeanResult<T> orderByDescending(IQueryablePropertyInfo property) {
    _orderings.add(ordering(List.of((IEntityPropertyInfo) property)).reversed());
    return this;
  }

  private static Comparator<StoredRow> ordering(List<IEntityPropertyInfo> path) {
    return (left, right) -> Values.ORDER.compare(Values.valueOfPath(left, path), Values.valueOfPath(right, path));
  }

  @Override
  public T getFirstResult() {
    Iterator<T> beans = iterator();
    return beans.hasNext() ? beans.next() : null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <B extends T> B getAtMostOneRow() {
    List<T> beans = beans();
    if (beans.size() > 1) {
      throw new MultipleMatchesException("Expected at most one row, but found " + beans.size());
    }
    return beans.isEmpty() ? null : (B) beans.get(0);
  }

  @Override
  public void setCacheControl(BeanCacheControl cacheControl) {
    // The shared read-only bundle always holds the committed state: there is no stale cache to bypass.
  }
}
