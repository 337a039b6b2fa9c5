// Stand-in for the host platform, not module code: computes the checksums of the data model.
package com.elnovio.pl.metadata.checksum;

import com.elnovio.commons.metadata.MetadataDependencies;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the checksum of each data model file. Here the data model is the entity types the
 * metadata knows, one file per entity ({@code <Entity>.eti}); a file's checksum is the MD5 of the
 * sorted definitions of the properties the entity declares (name, kind and type), so it changes
 * when a property is added, removed, renamed or retyped. All files are extension files: the
 * stand-in keeps no separate base data model.
 */
public class MetadataChecksumCalculator {

  private static final MetadataChecksumCalculator INSTANCE = new MetadataChecksumCalculator();

  public static MetadataChecksumCalculator getInstance() {
    return INSTANCE;
  }

  public MetadataChecksum getChecksum() {
    Map<FileEntry, String> files = new LinkedHashMap<>();
    List<IEntityType> types = new ArrayList<>(MetadataDependencies.getIntrinsicTypeFactory().getAllEntityTypes());
    types.sort((a, b) -> a.getRelativeName().compareTo(b.getRelativeName()));
    for (IEntityType type : types) {
      files.put(new FileEntry(type.getRelativeName() + ".eti"), checksum(type));
    }
    return new MetadataChecksum(Collections.emptyMap(), files);
  }

  private static String checksum(IEntityType type) {
    List<String> definitions = new ArrayList<>();
    IEntityType supertype = type.getSupertype_Entity();
    definitions.add("supertype:" + (supertype == null ? "" : supertype.getName()));
    for (IEntityPropertyInfo property : type.getTypeInfo_Entity().getProperties()) {
      if (!type.equals(property.getOwnersType_Entity())) {
        continue;
      }
      definitions.add(property.getName() + ":" + describe(property));
    }
    Collections.sort(definitions);
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      return HexFormat.of().formatHex(digest.digest(String.join("\n", definitions).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String describe(IEntityPropertyInfo property) {
    if (property instanceof IArrayPropertyInfo) {
      return "array:" + ((IArrayPropertyInfo) property).getFeatureType_Entity().getName();
    }
    if (property instanceof ILinkPropertyInfo) {
      return "link:" + ((ILinkPropertyInfo) property).getFeatureType_Entity().getName();
    }
    if (property instanceof IColumnPropertyInfo) {
      Class<?> columnClass = ((IColumnPropertyInfo) property).getColumnClass();
      return "column:" + (columnClass == null ? "" : columnClass.getName());
    }
    return "property";
  }
}
