// Stand-in for the host platform, not module code: the configuration of this server, as a fingerprint.
package com.elnovio.pl.system.database.upgrade.rolling;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configuration this server runs with; its fingerprint (over the data model: every entity type and its
 * properties) changes when the configuration does, which tells an upgrade apart.
 */
public final class LocalConfigurationProvider {

  private static final LocalConfigurationProvider INSTANCE = new LocalConfigurationProvider();

  private LocalConfigurationProvider() {
  }

  public static LocalConfigurationProvider getLocalConfigurationProvider() {
    return INSTANCE;
  }

  /** A hash of the data model: the names of the entity types and of their properties. */
  public String getConfigurationFingerprint() {
    List<String> names = new ArrayList<>();
    for (IEntityType type : EntityTypeImpl.getAllEntityTypes()) {
      for (IEntityPropertyInfo property : type.getTypeInfo_Entity().getProperties()) {
        names.add(type.getName() + "." + property.getName());
      }
      names.add(type.getName());
    }
    Collections.sort(names);
    Hasher hasher = Hashing.sha256().newHasher();
    for (String name : names) {
      hasher.putString(name, StandardCharsets.UTF_8).putChar('\n');
    }
    return hasher.hash().toString();
  }
}
