// Stand-in for the host platform, not module code: the table an entity type is stored in.
package com.elnovio.pl.system.database.metadata;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

import java.util.Set;

/**
 * The table of an entity type: an entity and its subtypes share the table of their root type, named after it; a
 * column is named after its property. The platform's administration entities live in admin tables.
 */
public final class TableMetadata {

  private static final Set<String> ADMIN_ENTITIES = Set.of("User", "ProcessHistory");

  private final IEntityType _rootType;

  private TableMetadata(IEntityType rootType) {
    _rootType = rootType;
  }

  /** The table of the entity type. */
  public static TableMetadata getTableMetadata(IEntityType entityType) {
    return new TableMetadata(EntityTypeImpl.rootOf(entityType));
  }

  /** The name of the table of the entity type. */
  public static String getTableName(IEntityType entityType) {
    return getTableMetadata(entityType).getName();
  }

  /** The name of the column of the property. */
  public static String getColumnName(IEntityPropertyInfo property) {
    return property.getName();
  }

  /** The table's name. */
  public String getName() {
    return _rootType.getRelativeName();
  }

  /** Whether the table holds the platform's administration data (users, batch process history). */
  public boolean isAdminTable() {
    return ADMIN_ENTITIES.contains(_rootType.getRelativeName());
  }
}
