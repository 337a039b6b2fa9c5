// Stand-in for the host platform, not module code: a query whose beans can be selected.
package gw.api.database;

/**
 * A query whose root beans can be selected, alone or in a union.
 */
public interface IQuery<T> {

  /** The distinct root beans of the query, evaluated against the committed store at each use. */
  <R extends T> IQueryBeanResult<R> select();

  /** The query giving the root beans of this query and of the other one. */
  IQuery<T> union(IQuery<T> other);
}
