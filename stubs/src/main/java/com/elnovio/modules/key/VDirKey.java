// Stand-in for the host platform, not module code: the key of a configuration directory.
package com.elnovio.modules.key;

import com.elnovio.modules.file.VirtualDirectory;

/**
 * Names a configuration directory and gives it.
 */
public class VDirKey {
  private final String _name;
  private final String _path;

  public VDirKey(String name, String path) {
    _name = name;
    _path = path;
  }

  public VirtualDirectory getDir() {
    return new VirtualDirectory(_path);
  }

  @Override
  public String toString() {
    return _name + " (" + _path + ")";
  }
}
