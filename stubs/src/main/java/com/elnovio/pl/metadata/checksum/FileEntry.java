// Stand-in for the host platform, not module code: one file of the data model.
package com.elnovio.pl.metadata.checksum;

import java.util.Objects;

/**
 * One file of the data model, named like {@code RuleVersion.eti}: the entity (or typelist) name,
 * a dot, and the kind of definition.
 */
public final class FileEntry {
  private final String _fileName;

  public FileEntry(String fileName) {
    _fileName = fileName;
  }

  public String getFileName() {
    return _fileName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileEntry && ((FileEntry) o)._fileName.equals(_fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_fileName);
  }

  @Override
  public String toString() {
    return _fileName;
  }
}
