// Stand-in for the host platform, not module code: the internal view of an edge link.
package com.elnovio.commons.entity.type2;

import gw.entity.IEdgeLinkPropertyInfo;
import gw.entity.ILinkPropertyInfo;

/**
 * The internal view of an edge link: the link of the edge entity to the foreign entity. No entity of this
 * stand-in has edge links.
 */
public interface IEdgeLinkPropertyInfoInternal extends IEdgeLinkPropertyInfo, IEntityPropInfoInternal {

  /** The link of the edge entity that points at the foreign entity. */
  ILinkPropertyInfo getForeignEntityLinkProperty();
}
