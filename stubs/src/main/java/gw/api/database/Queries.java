// Stand-in for the host platform, not module code: creates queries.
package gw.api.database;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.pl.persistence.type.EntityTypeReference;
import gw.pl.persistence.type.TypedEntityType;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates queries over the committed rows of an entity type, and finds beans by public ID.
 */
public final class Queries {

  private Queries() {
  }

  /** A query over the entity type and its subtypes. */
  public static <T> Query<T> createQuery(IEntityType entityType) {
    return new Query<>(entityType);
  }

  /** A query over the entity type and its subtypes, typed by its entity class. */
  public static <T> Query<T> createQuery(TypedEntityType<? extends T> entityType) {
    return new Query<>(entityType);
  }

  /** A query over the entity type and its subtypes. */
  public static <T> Query<T> createQuery(EntityTypeReference<? extends T> entityType) {
    return new Query<>(entityType.get());
  }

  /**
   * The committed bean of the entity class (or a subclass) with that public ID, in the shared read-only bundle, or
   * null; throws {@link MultipleMatchesException} if several have it.
   */
  @SuppressWarnings("unchecked")
  public static <T> T findByPublicId(Class<T> entityClass, String publicId) {
    IEntityType entityType = EntityTypeImpl.of(entityClass);
    IEntityPropertyInfo publicIdProperty =
        (IEntityPropertyInfo) entityType.getTypeInfo_Entity().getProperty("PublicID");
    List<StoredRow> matches = new ArrayList<>();
    for (StoredRow row : StoreAccess.getRows(entityType)) {
      if (publicId != null && publicId.equals(row.getValue(publicIdProperty))) {
        matches.add(row);
      }
    }
    if (matches.size() > 1) {
      throw new MultipleMatchesException("Several " + entityType.getRelativeName() + " have the public ID " + publicId);
    }
    return matches.isEmpty() ? null : (T) StoreAccess.loadBean(matches.get(0).getKey());
  }
}
