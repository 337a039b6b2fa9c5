// Stand-in for the host platform, not module code: runs transactions over the in-memory store.
package com.elnovio.pl.system.transaction;

import com.elnovio.pl.system.bundle.EntityBundleImpl;
import com.elnovio.pl.system.exception.TransactionException;

import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

/**
 * Runs a transaction: a new bundle, current (and the session's) while the body runs, committed when it returns.
 * A failure of the body or the commit leaves nothing written and is thrown as a TransactionException whose cause
 * is the failure.
 */
public class TransactionManager {

  private final ThreadLocal<TransactionSession> _session = new ThreadLocal<>();

  /** Runs the transaction and commits its bundle. */
  public void execute(ServerTransaction transaction) throws TransactionException {
    TransactionSession previousSession = _session.get();
    EntityBundleImpl bundle = new EntityBundleImpl();
    _session.set(new TransactionSession(bundle));
    Bundle previousBundle = Transaction.setCurrent(bundle);
    try {
      transaction.run();
      bundle.commit();
    } catch (Exception e) {
      throw new TransactionException("Transaction failed: " + e, e);
    } finally {
      Transaction.setCurrent(previousBundle);
      if (previousSession == null) {
        _session.remove();
      } else {
        _session.set(previousSession);
      }
    }
  }

  /** The session of the transaction the thread runs, or null outside one. */
  public TransactionSession getSession() {
    return _session.get();
  }
}
