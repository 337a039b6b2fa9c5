// Stand-in for the host platform, not module code: a commit callback of an entity delegate.
package com.elnovio.pl.system.bundle;

/**
 * Implemented by an entity's delegate: the bundle's commit calls it before the changed bean is updated.
 */
public interface UpdateCallback {

  /** Called at commit, before the changed bean is updated; it may change or create beans of the bundle. */
  void beforeUpdate();
}
