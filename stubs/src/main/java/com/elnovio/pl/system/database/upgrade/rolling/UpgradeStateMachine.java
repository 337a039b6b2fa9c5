// Stand-in for the host platform, not module code: the state of a rolling upgrade of the cluster.
package com.elnovio.pl.system.database.upgrade.rolling;

/**
 * The state of a rolling upgrade, as recorded in the database. The in-memory store belongs to one server, which
 * never takes part in a rolling upgrade, so none is ever in progress.
 */
public final class UpgradeStateMachine {

  private UpgradeStateMachine() {
  }

  /** Whether a rolling upgrade has started and not finished. */
  public static boolean isRollingUpgradeProcessInProgress() {
    return false;
  }
}
