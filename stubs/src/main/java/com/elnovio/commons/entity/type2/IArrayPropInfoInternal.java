// Stand-in for the host platform, not module code: the internal view of an array property.
package com.elnovio.commons.entity.type2;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

/**
 * The internal view of an array: its element type and foreign key.
 */
public interface IArrayPropInfoInternal extends IArrayPropertyInfo, IEntityPropInfoInternal {

  /** Whether the array is held in an edge table; never in this stand-in. */
  boolean isEdgeFKArray();

  /** The element type. */
  IEntityType getComponentEntityType();

  /** The foreign key on the element type that points at the owner. */
  ILinkPropertyInfo getAssociatedProperty();

  /** The data-model node of the array. */
  FieldNode getFieldNode();
}
