// Stand-in for the host platform, not module code: entity metadata helpers.
package com.elnovio.commons.entity.type;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

import java.util.List;

/**
 * Helpers over entity metadata.
 */
public final class EntityUtil {

  private static final String ENTITY_PACKAGE = "entity.";

  private EntityUtil() {
  }

  /** Every property of the type, inherited ones included. */
  public static List<IEntityPropertyInfo> getEntityProperties(IEntityType type) {
    return type.getTypeInfo_Entity().getProperties();
  }

  /** The full type name of an entity named by its relative (or full) name, e.g. "Rule" → "entity.Rule". */
  public static String getEntityTypeName(String entityName) {
    return entityName.startsWith(ENTITY_PACKAGE) ? entityName : ENTITY_PACKAGE + entityName;
  }
}
