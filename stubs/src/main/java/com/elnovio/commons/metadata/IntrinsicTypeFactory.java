// Stand-in for the host platform, not module code: knows every entity type of the data model.
package com.elnovio.commons.metadata;

import gw.entity.IEntityType;

import java.util.Collection;

/**
 * Knows the entity types of the data model.
 */
public interface IntrinsicTypeFactory {
  Collection<? extends IEntityType> getAllEntityTypes();
}
