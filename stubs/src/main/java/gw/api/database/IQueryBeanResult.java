// Stand-in for the host platform, not module code: the beans a query selects.
package gw.api.database;

import gw.entity.IQueryablePropertyInfo;

/**
 * The beans a query selects; orderings added here apply to every later iteration.
 */
public interface IQueryBeanResult<T> extends IQueryResult<T, T> {

  /** Orders by the property of the root table, ascending, after the orderings given before. */
  IQueryBeanResult<T> orderBy(IQueryablePropertyInfo property);

  /** Orders by the column (a property path from the root table), ascending, after the orderings given before. */
  IQueryBeanResult<T> orderBy(IQuerySelectColumn column);

  /** Orders by the property of the root table, descending, after the orderings given before. */
  IQueryBeanResult<T> orderByDescending(IQueryablePropertyInfo property);

  /** The first bean, or null. */
  T getFirstResult();

  /** The only bean, or null; throws {@link MultipleMatchesException} if there are more. */
  <B extends T> B getAtMostOneRow();

  /** Sets how loading the beans uses the bean cache. */
  void setCacheControl(BeanCacheControl cacheControl);
}
