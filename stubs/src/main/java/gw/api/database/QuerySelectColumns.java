// Stand-in for the host platform, not module code: factories of the columns a query selects or orders by.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;
import com.elnovio.pl.system.database.impl.AbstractQuerySelectColumn;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Factories of select columns: a property (path) of the query's root table, or an aggregate function.
 */
public final class QuerySelectColumns {

  private QuerySelectColumns() {
  }

  /** The property of the root table. */
  public static IQuerySelectColumn path(IQueryablePropertyInfo property) {
    return path(List.of(property));
  }

  /** The property reached from the root table through the links before it. */
  public static IQuerySelectColumn path(List<? extends IQueryablePropertyInfo> properties) {
    List<IEntityPropertyInfo> path = new ArrayList<>();
    for (IQueryablePropertyInfo property : properties) {
      path.add((IEntityPropertyInfo) property);
    }
    QueryColumnBeanPath beanPath = new QueryColumnBeanPath(path, null);
    return new AbstractQuerySelectColumn() {
      @Override
      public QueryColumnBeanPath getQueryColumnBeanPath() {
        return beanPath;
      }
    };
  }

  /** An aggregate over a property of the root table. */
  public static IQuerySelectColumn dbFunction(DBFunction function) {
    QueryColumnBeanPath beanPath = new QueryColumnBeanPath(function.getProperty(), null);
    return new AbstractQuerySelectColumn() {
      @Override
      public QueryColumnBeanPath getQueryColumnBeanPath() {
        return beanPath;
      }

      @Override
      public DBFunction getDBFunction() {
        return function;
      }
    };
  }
}
