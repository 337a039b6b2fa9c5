// Stand-in for the host platform, not module code: checksums of the data model files.
package com.elnovio.pl.metadata.checksum;

import java.util.Collections;
import java.util.Map;

/**
 * The checksum of each data model file: the platform's (base) files and the files the
 * application and modules add (extension).
 */
public class MetadataChecksum {
  private final Map<FileEntry, String> _baseDatamodelFilesToChksums;
  private final Map<FileEntry, String> _extDatamodelFilesToChksums;

  public MetadataChecksum(Map<FileEntry, String> baseDatamodelFilesToChksums,
                          Map<FileEntry, String> extDatamodelFilesToChksums) {
    _baseDatamodelFilesToChksums = Collections.unmodifiableMap(baseDatamodelFilesToChksums);
    _extDatamodelFilesToChksums = Collections.unmodifiableMap(extDatamodelFilesToChksums);
  }

  public Map<FileEntry, String> getBaseDatamodelFilesToChksums() {
    return _baseDatamodelFilesToChksums;
  }

  public Map<FileEntry, String> getExtDatamodelFilesToChksums() {
    return _extDatamodelFilesToChksums;
  }
}
