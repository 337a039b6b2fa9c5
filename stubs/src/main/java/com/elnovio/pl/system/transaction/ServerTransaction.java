// Stand-in for the host platform, not module code: the body of a transaction the transaction manager runs.
package com.elnovio.pl.system.transaction;

/**
 * The body of a transaction: run by {@link TransactionManager#execute(ServerTransaction)} with a new bundle that
 * is committed when the body returns.
 */
public abstract class ServerTransaction {

  /** The body. */
  public abstract void run() throws Exception;
}
