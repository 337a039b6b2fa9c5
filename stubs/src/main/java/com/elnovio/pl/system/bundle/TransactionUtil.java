// Stand-in for the host platform, not module code: bundle helpers.
package com.elnovio.pl.system.bundle;

import gw.transaction.Transaction;

/**
 * Runs blocks in new bundles.
 */
public final class TransactionUtil {

  private TransactionUtil() {
  }

  /** Runs the block with a new bundle, committed at the end, on behalf of the system (no permission checks apply). */
  public static void runWithNewBundleAsSuperUser(Transaction.BlockRunnable block) {
    Transaction.runWithNewBundle(block);
  }
}
