// Stand-in for the host platform, not module code: a configuration directory.
package com.elnovio.modules.file;

import java.io.File;

/**
 * A directory of the configuration, given by its path relative to the configuration root (the system
 * property {@value #CONFIG_ROOT_PROPERTY}, else the working directory).
 */
public class VirtualDirectory {
  public static final String CONFIG_ROOT_PROPERTY = "ConfigRoot";

  private final String _relativePath;

  public VirtualDirectory(String relativePath) {
    _relativePath = relativePath;
  }

  /**
   * True if the directory exists.
   */
  public boolean exists() {
    return resolveSingleDir().isDirectory();
  }

  /**
   * The directory in the file system.
   */
  public File resolveSingleDir() {
    return new File(System.getProperty(CONFIG_ROOT_PROPERTY, "."), _relativePath);
  }

  @Override
  public String toString() {
    return _relativePath;
  }
}
