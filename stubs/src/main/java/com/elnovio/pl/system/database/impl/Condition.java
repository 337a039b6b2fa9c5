// Stand-in for the host platform, not module code: one restriction of a query, tested on a row of joined tables.
package com.elnovio.pl.system.database.impl;

import com.elnovio.pl.system.database.TableObject;

import java.util.Map;
import java.util.Set;

/**
 * One restriction of a query, tested on a tuple (one row per table of the query and of the queries around it).
 */
public interface Condition {

  /** Whether the tuple satisfies the restriction (SQL semantics: a comparison with a null column is false). */
  boolean test(Map<TableObject, StoredRow> tuple);

  /** Adds the tables whose columns the restriction reads, and the queries of its subselects. */
  void collectReferences(Set<TableObject> tables, Set<QueryModel> subqueries);
}
