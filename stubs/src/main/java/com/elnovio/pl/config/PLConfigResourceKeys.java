// Stand-in for the host platform, not module code: declares configuration resources of a module.
package com.elnovio.pl.config;

import com.elnovio.modules.key.VDirKey;

/**
 * Base of the classes declaring a module's configuration resources.
 */
public class PLConfigResourceKeys {
  protected PLConfigResourceKeys() {
  }

  /**
   * Starts the declaration of a configuration directory: its name and its path below the configuration root.
   */
  protected static DirKeyBuilder dir(String name, String path) {
    return new DirKeyBuilder(name, path);
  }

  /**
   * Builds the key of a configuration directory.
   */
  public static class DirKeyBuilder {
    private final String _name;
    private final String _path;

    DirKeyBuilder(String name, String path) {
      _name = name;
      _path = path;
    }

    public VDirKey build() {
      return new VDirKey(_name, _path);
    }
  }
}
