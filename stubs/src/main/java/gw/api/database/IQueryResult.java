// Stand-in for the host platform, not module code: the result of a query.
package gw.api.database;

/**
 * The result of a query; every iteration and count evaluates the query against the committed store again.
 */
public interface IQueryResult<T, R> extends Iterable<R> {

  /** The number of results. */
  int getCount();

  /** The number of results, counting no further than the limit. */
  int getCountLimitedBy(int limit);

  /** Whether there is no result. */
  boolean isEmpty();
}
