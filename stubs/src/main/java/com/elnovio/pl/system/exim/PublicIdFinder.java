// Stand-in for the host platform, not module code: finds the keys of stored beans by public ID.
package com.elnovio.pl.system.exim;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import java.util.List;

/**
 * Finds the keys of the stored beans of an entity type that have given public IDs.
 */
public interface PublicIdFinder {

  /**
   * One key per given public ID that a stored bean of the type (or a subtype) has; public IDs
   * with no bean are left out.
   */
  List<PublicIdKey> baseFindPublicIdKeys(IEntityType type, String[] publicIds);

  /**
   * A public ID and the key of the bean that has it.
   */
  final class PublicIdKey {
    private final String _publicId;
    private final Key _id;

    public PublicIdKey(String publicId, Key id) {
      _publicId = publicId;
      _id = id;
    }

    public String getPublicId() {
      return _publicId;
    }

    public Key getId() {
      return _id;
    }

    @Override
    public String toString() {
      return _publicId + "=" + _id;
    }
  }
}
