// Stand-in for the host platform, not module code: a commit callback of an entity delegate.
package com.elnovio.pl.system.bundle;

/**
 * Implemented by an entity's delegate: the bundle's commit calls it after the bundle's rows are written.
 */
public interface CommitCallback {

  /** Called at commit after the write, for every bean of the bundle that was written. */
  void afterDatabaseWrite();
}
