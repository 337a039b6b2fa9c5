// Stand-in for the host platform, not module code: the data-model node of an array.
package com.elnovio.commons.entity.type2;

import gw.entity.ILinkPropertyInfo;

/**
 * The data-model node of an array field.
 */
public class FieldNode {

  private final ILinkPropertyInfo _foreignKey;

  public FieldNode(ILinkPropertyInfo foreignKey) {
    _foreignKey = foreignKey;
  }

  /** The foreign key (for an edge-foreign-key array, the edge link) of the array. */
  public ILinkPropertyInfo asEdgeForeignKeyLink() {
    return _foreignKey;
  }
}
