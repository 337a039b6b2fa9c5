// Stand-in for the host platform, not module code: the internal view of a query builder.
package com.elnovio.pl.system.database;

/**
 * The internal view of a query (through {@code InternalMethods.asISimpleQueryBuilderInternal}): its tables.
 */
public interface ISimpleQueryBuilderInternal {

  /** The root table of the query, from which its joins can be found. */
  TableObject getOldTableObjectObject();
}
