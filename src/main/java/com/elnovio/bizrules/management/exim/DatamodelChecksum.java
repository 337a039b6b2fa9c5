/*
 * Holds data-model file checksums restricted to entities assignable to RuleVersionDependent,
 * merging the platform's base and extension maps into one immutable map keyed by file name. Two
 * instances are equal when their maps are equal.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.collect.ImmutableMap;
import com.elnovio.pl.metadata.checksum.FileEntry;
import com.elnovio.pl.metadata.checksum.MetadataChecksum;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.RuleVersionDependent;

import gw.api.util.TypeUtil;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

import java.util.Map;
import java.util.stream.Collectors;

public class DatamodelChecksum {
  private final Map<String, String> _checksums;

  public DatamodelChecksum() {
    MetadataChecksum globalChecksum = PLDependencies.getMetadataChecksumCalculator().getChecksum();
    // ImmutableMap.Builder.build throws if the same file name appears in both the base and the
    // extension map.
    _checksums = new ImmutableMap.Builder<String, String>()
        .putAll(convertMap(globalChecksum.getBaseDatamodelFilesToChksums()))
        .putAll(convertMap(globalChecksum.getExtDatamodelFilesToChksums()))
        .build();
  }

  private Map<String, String> convertMap(Map<FileEntry, String> datamodelFilesToChksums) {
    return datamodelFilesToChksums.entrySet().stream()
        .filter(entry -> {
          // The entity name is the file name up to its first dot, so Foo.eti resolves as
          // entity.Foo; files whose type does not resolve or is not assignable are dropped.
          String fileName = entry.getKey().getFileName();
          String entityRelativeName = fileName.substring(0, fileName.indexOf('.'));
          IType entityType = TypeSystem.getByFullNameIfValid("entity." + entityRelativeName);
          return entityType != null && TypeUtil.isNominallyOrStructurallyAssignable(RuleVersionDependent.TYPE.get(), entityType);
        })
        .collect(Collectors.toMap(entry -> {
          FileEntry fileEntry = entry.getKey();
          return fileEntry.getFileName();
        }, Map.Entry::getValue));
  }


  static String extractEntityRelativeName(String key) {
    // For a key such as a:Foo.eti, start is 2 and end is 5, giving Foo; a key with no colon starts
    // at 0.
    int start = key.indexOf(':') + 1;
    int end = key.indexOf('.');
    return key.substring(start, end);
  }

  public DatamodelChecksum(Map<String, String> checksums) {
    _checksums = ImmutableMap.copyOf(checksums);
  }

  public Map<String, String> getChecksums() {
    return _checksums;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DatamodelChecksum that = (DatamodelChecksum) o;
    return _checksums.equals(that._checksums);
  }

  @Override
  public int hashCode() {
    return _checksums.hashCode();
  }
}
