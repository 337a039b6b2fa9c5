// Stand-in for the host platform, not module code: a column a query selects.
package gw.api.database;

import com.elnovio.commons.system.database.QueryColumnBeanPath;

/**
 * A column a query selects: a property path from one of its tables, or an aggregate function over one.
 */
public interface IQuerySelectColumn {

  /** The path of the column (for an aggregate, the path it aggregates). */
  QueryColumnBeanPath getQueryColumnBeanPath();

  /** The aggregate function, or null for a plain column. */
  default DBFunction getDBFunction() {
    return null;
  }
}
