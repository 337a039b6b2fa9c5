// Stand-in for the host platform, not module code: the internal view of an entity property.
package com.elnovio.commons.entity.type2;

import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;

/**
 * The internal view of an entity property: its kind.
 */
public interface IEntityPropInfoInternal extends IEntityPropertyInfo {

  /** Whether the property is a foreign-key link. */
  boolean isLink();

  /** This property as a link; only when {@link #isLink()}. */
  ILinkPropertyInfo asLink();

  /** Whether the property is an array. */
  boolean isArray();

  /** Whether the property is a plain or typekey column. */
  boolean isColumn();
}
