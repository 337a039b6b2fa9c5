/*
 * Callback that adds conditions to a select query builder of T.
 */
package gw.bizrules.management;

import gw.api.database.ISelectQueryBuilder;
import gw.pl.persistence.core.Bean;

public interface FilterCriteria<T extends Bean> {
  public void apply(ISelectQueryBuilder<T> queryBuilder);
}
