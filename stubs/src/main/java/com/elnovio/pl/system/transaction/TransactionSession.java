// Stand-in for the host platform, not module code: the session of the transaction a thread runs.
package com.elnovio.pl.system.transaction;

import com.elnovio.pl.system.bundle.EntityBundleImpl;

/**
 * The session of a running transaction: its bundle.
 */
public class TransactionSession {

  private final EntityBundleImpl _bundle;

  public TransactionSession(EntityBundleImpl bundle) {
    _bundle = bundle;
  }

  /** The transaction's bundle, committed when the transaction's body returns. */
  public EntityBundleImpl getBundle() {
    return _bundle;
  }
}
