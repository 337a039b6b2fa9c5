// Stand-in for the host platform, not module code: finds stored beans by public ID.
package com.elnovio.pl.system.query;

import com.elnovio.pl.system.database.impl.StoreAccess;
import com.elnovio.pl.system.database.impl.StoredRow;
import com.elnovio.pl.system.exim.PublicIdFinder;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the keys of committed beans by their public IDs.
 */
public class CoreFinder<T> implements PublicIdFinder {

  @Override
  public List<PublicIdKey> baseFindPublicIdKeys(IEntityType type, String[] publicIds) {
    IEntityPropertyInfo publicIdProperty = (IEntityPropertyInfo) type.getTypeInfo_Entity().getProperty("PublicID");
    Set<String> wanted = new HashSet<>(Arrays.asList(publicIds));
    List<PublicIdKey> keys = new ArrayList<>();
    for (StoredRow row : StoreAccess.getRows(type)) {
      Object publicId = row.getValue(publicIdProperty);
      if (publicId != null && wanted.contains(publicId)) {
        keys.add(new PublicIdKey((String) publicId, row.getKey()));
      }
    }
    return keys;
  }
}
