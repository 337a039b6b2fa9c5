// Stand-in for the host platform, not module code: the internal view of a link property.
package com.elnovio.commons.entity.type2;

import gw.entity.ILinkPropertyInfo;

/**
 * The internal view of a link: whether it is the reverse side of a one-to-one.
 */
public interface ILinkPropInfoInternal extends ILinkPropertyInfo, IEntityPropInfoInternal {

  /** Whether the property is a one-to-one: the single bean whose foreign key points at the owner. */
  boolean isOneToOneLink();

  /** For a one-to-one, the foreign key on the other type that points at the owner; else null. */
  ILinkPropertyInfo getOneToOneForeignKey();
}
