// Stand-in for the host platform, not module code: the restrictions every query builder offers.
package gw.api.database;

import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.Collection;

/**
 * Adds restrictions on one table of a query (the builder's table): compare, in / not in, subselects.
 */
public interface ISimpleQueryBuilder<T> {

  /** The property of the builder's table compared with a value (null: IS [NOT] NULL) or a {@link ColumnRef}. */
  ISimpleQueryBuilder<T> compare(IQueryablePropertyInfo property, Relop relop, Object value);

  /** The column compared with a value (null: IS [NOT] NULL) or another column. */
  ISimpleQueryBuilder<T> compare(ColumnRef column, Relop relop, Object value);

  /** The property is one of the values (beans and Keys compare by ID). */
  ISimpleQueryBuilder<T> compareIn(IQueryablePropertyInfo property, Collection<?> values);

  /** The property is none of the values; an empty collection restricts nothing. */
  ISimpleQueryBuilder<T> compareNotIn(IQueryablePropertyInfo property, Collection<?> values);

  /** The property is (not) among the values the link takes over all rows of the link's owner. */
  ISimpleQueryBuilder<T> subselect(IQueryablePropertyInfo property, InOperation operation, ILinkPropertyInfo link);

  /**
   * The property is (not) among the values {@code innerProperty} takes over the rows of the inner query. Gives the
   * subselect's table: restrictions added to it apply to the inner query's rows here (and may name this query's
   * columns), while selecting from it selects this query's rows. The inner query itself is not changed.
   */
  Table<T> subselect(IQueryablePropertyInfo property, InOperation operation, Query<?> inner,
                     IQueryablePropertyInfo innerProperty);

  /** The column of the builder's table. */
  ColumnRef getColumnRef(IQueryablePropertyInfo property);
}
