// Stand-in for the host platform, not module code: told when the database upgrade work is done.
package com.elnovio.pl.system.database.upgrade.callback;

/**
 * Told by the database upgrade when its work is done: a full upgrade, a rolling upgrade or a backout.
 */
public interface UpgradeListener {

  void fullUpgradeDatabaseWorkDone();

  void rollingUpgradeDatabaseWorkDone();

  void backoutDatabaseWorkDone();
}
