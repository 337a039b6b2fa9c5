// Stand-in for the host platform, not module code: a commit callback of an entity delegate.
package com.elnovio.pl.system.bundle;

/**
 * Implemented by an entity's delegate: the bundle's commit calls it before the bean is inserted.
 */
public interface InsertCallback {

  /** Called at commit, before the bean is inserted; it may change or create beans of the bundle. */
  void beforeInsert();
}
