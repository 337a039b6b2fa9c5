// Stand-in for the host platform, not module code: one committed row of the in-memory store, as queries read it.
package com.elnovio.pl.system.database.impl;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

/**
 * One committed row of the store as the query engine reads it.
 */
public interface StoredRow {

  /** The row's ID. */
  Key getKey();

  /** The row's concrete entity type. */
  IEntityType getEntityType();

  /** The stored value of the column (a Key for a link and for the ID, a typekey for a typekey column). */
  Object getValue(IEntityPropertyInfo property);
}
