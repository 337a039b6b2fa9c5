// Stand-in for the host platform, not module code: a query builder that selects.
package gw.api.database;

import gw.entity.ILinkPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

import java.util.function.Consumer;

/**
 * A query builder that also selects (beans or columns) and groups restrictions with OR.
 */
public interface ISelectQueryBuilder<T> extends IQueryBuilder<T>, IQuery<T> {

  /**
   * Adds one restriction: true when any of the restrictions the block adds to the given {@link Restriction} holds.
   * Joins the block makes on builders apply to the whole query.
   */
  ISelectQueryBuilder<T> or(Consumer<Restriction<T>> block);

  /**
   * The columns of the satisfying rows. With an aggregate column ({@link QuerySelectColumns#dbFunction}), the
   * rows are grouped by the other columns.
   */
  IQueryResult<T, QueryRow> select(IQuerySelectColumn... columns);

  @Override
  ISelectQueryBuilder<T> subselect(IQueryablePropertyInfo property, InOperation operation, ILinkPropertyInfo link);
}
