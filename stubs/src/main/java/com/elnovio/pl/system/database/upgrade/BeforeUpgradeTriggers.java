// Stand-in for the host platform, not module code: the step of the database upgrade that runs the triggers.
package com.elnovio.pl.system.database.upgrade;

import com.elnovio.pl.system.database.Database;
import com.elnovio.pl.system.database.DatabaseDependencies;
import gw.api.database.upgrade.before.BeforeUpgradeVersionTrigger;

import java.util.List;

/**
 * The first step of a database upgrade, before the data model is upgraded and before the upgrade listeners are
 * told: runs the before-upgrade triggers that apply to the stored data, in the given order.
 */
public final class BeforeUpgradeTriggers {

  private BeforeUpgradeTriggers() {
  }

  /**
   * Runs, in order, each trigger that checks the version itself or whose minor version is above the data model
   * version of the stored data; then records the data as of the current data model. A database that started empty
   * (or that the current data model wrote) runs none. Gives the number of triggers run.
   */
  public static int run(List<? extends BeforeUpgradeVersionTrigger> triggers) {
    Database database = DatabaseDependencies.getDatabase();
    if (database.isStartedFromEmptyDB()) {
      return 0;
    }
    Integer storedVersion = database.getDataModelMinorVersion();
    int run = 0;
    for (BeforeUpgradeVersionTrigger trigger : triggers) {
      if (trigger.hasVersionCheck()
          || storedVersion != null && trigger.getMinorVersionWhenTriggerIsApplicable() > storedVersion) {
        trigger.execute();
        run++;
      }
    }
    database.setDataModelMinorVersion(null);
    return run;
  }
}
