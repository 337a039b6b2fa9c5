// Stand-in for the host platform, not module code: the rows of a column select.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.database.TableObject;
import com.elnovio.pl.system.database.impl.QueryModel;
import com.elnovio.pl.system.database.impl.StoredRow;
import com.elnovio.pl.system.database.impl.Values;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The rows of a column select, evaluated at each iteration: one row per satisfying tuple; with an aggregate
 * column, one row per group of the other columns' values; with distinct, each row once.
 */
final class QueryRowResult<T> implements IQueryResult<T, QueryRow> {

  private final QueryModel _model;
  private final IQuerySelectColumn[] _columns;
  private final boolean _distinct;

  QueryRowResult(QueryModel model, IQuerySelectColumn[] columns, boolean distinct) {
    _model = model;
    _columns = columns.clone();
    _distinct = distinct;
  }

  private List<QueryRow> rows() {
    List<Map<TableObject, StoredRow>> tuples = _model.evaluate(Collections.emptyMap(), Collections.emptyList());
    boolean aggregate = false;
    for (IQuerySelectColumn column : _columns) {
      aggregate |= column.getDBFunction() != null;
    }
    if (!aggregate) {
      List<List<Object>> rows = new ArrayList<>();
      for (Map<TableObject, StoredRow> tuple : tuples) {
        List<Object> values = new ArrayList<>();
        for (IQuerySelectColumn column : _columns) {
          values.add(value(column, tuple));
        }
        rows.add(values);
      }
      return toQueryRows(_distinct ? new ArrayList<>(new LinkedHashSet<>(rows)) : rows);
    }
    // Implicit grouping by the non-aggregate columns, groups in the order first seen.
    Map<List<Object>, List<Map<TableObject, StoredRow>>> groups = new LinkedHashMap<>();
    for (Map<TableObject, StoredRow> tuple : tuples) {
      List<Object> groupKey = new ArrayList<>();
      for (IQuerySelectColumn column : _columns) {
        if (column.getDBFunction() == null) {
          groupKey.add(value(column, tuple));
        }
      }
      groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(tuple);
    }
    List<List<Object>> rows = new ArrayList<>();
    for (Map.Entry<List<Object>, List<Map<TableObject, StoredRow>>> group : groups.entrySet()) {
      Iterator<Object> groupValues = group.getKey().iterator();
      List<Object> values = new ArrayList<>();
      for (IQuerySelectColumn column : _columns) {
        values.add(column.getDBFunction() == null ? groupValues.next() : aggregate(column, group.getValue()));
      }
      rows.add(values);
    }
    return toQueryRows(rows);
  }

  private static List<QueryRow> toQueryRows(List<List<Object>> rows) {
    List<QueryRow> result = new ArrayList<>();
    for (List<Object> values : rows) {
      result.add(new QueryRow(values.toArray()));
    }
    return result;
  }

  private Object value(IQuerySelectColumn column, Map<TableObject, StoredRow> tuple) {
    QueryColumnBeanPath path = column.getQueryColumnBeanPath();
    TableObject table = path.getTable() != null ? path.getTable() : _model.getRoot();
    StoredRow row = tuple.get(table);
    if (row == null) {
      throw new IllegalStateException("The column's table " + table + " is not a table of the query");
    }
    Object value = Values.valueOfPath(row, path.getPath());
    IEntityPropertyInfo last = path.getPath().get(path.getPath().size() - 1);
    if (value != null && last instanceof ILinkPropertyInfo) {
      return Values.toKey(last, value);
    }
    return value;
  }

  private Object aggregate(IQuerySelectColumn column, List<Map<TableObject, StoredRow>> tuples) {
    DBFunction function = column.getDBFunction();
    switch (function.getKind()) {
      case COUNT: {
        int count = 0;
        for (Map<TableObject, StoredRow> tuple : tuples) {
          if (value(column, tuple) != null) {
            count++;
          }
        }
        return count;
      }
      case MAX: {
        Object max = null;
        for (Map<TableObject, StoredRow> tuple : tuples) {
          Object value = value(column, tuple);
          if (value != null && (max == null || Values.ORDER.compare(value, max) > 0)) {
            max = value;
          }
        }
        return max;
      }
      // Only COUNT and MAX are evaluated in this stub, and any other aggregate kind throws here;
      // the platform computes its other functions, such as SUM, MIN and AVG, in SQL.
      default:
        throw new IllegalStateException(function.getKind().name());
    }
  }

  @Override
  public Iterator<QueryRow> iterator() {
    return rows().iterator();
  }

  @Override
  public int getCount() {
    return rows().size();
  }

  @Override
  public int getCountLimitedBy(int limit) {
    return Math.min(getCount(), limit);
  }

  @Override
  public boolean isEmpty() {
    return rows().isEmpty();
  }
}
