// Stand-in for the host platform, not module code: a query builder that can join tables.
package gw.api.database;

import gw.entity.ILinkPropertyInfo;

/**
 * A query builder that can join tables to its table.
 */
public interface IQueryBuilder<T> extends ISimpleQueryBuilder<T> {

  /**
   * Inner-joins the table the link reaches: forward when the link belongs to the builder's table's type, else in
   * reverse (the rows of the link's owner pointing at the builder's row). Rows without a match drop out. The
   * table's type argument is free: selecting from it selects the beans of the query's root.
   */
  <E> Table<E> join(ILinkPropertyInfo link);
}
