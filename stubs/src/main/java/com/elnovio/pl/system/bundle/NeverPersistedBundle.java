// Stand-in for the host platform, not module code: a writable bundle that is never committed.
package com.elnovio.pl.system.bundle;

import com.elnovio.pl.domain.persistence.core.impl.BundleImpl;

/**
 * A writable bundle whose changes are never written: beans are copied in to be changed for a computation.
 */
public class NeverPersistedBundle extends BundleImpl {

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void commit() {
    throw new IllegalStateException("A never-persisted bundle can not be committed");
  }
}
