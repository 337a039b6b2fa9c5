// Stand-in for the host platform, not module code: the internal view of an entity type.
package com.elnovio.commons.entity.type2;

import gw.entity.IEntityType;

/**
 * The internal view of an entity type.
 */
public interface IEntityTypeInternal extends IEntityType {

  /** Whether beans of the type are stored; true for every entity of this stand-in. */
  boolean isPersistent();
}
