/*
 * Eagerly created singleton, reachable only through getInstance since the constructor is private.
 * Its one query delegates to UpgradeStateMachine's rolling-upgrade-in-progress check.
 */
package gw.bizrules.management;

import com.elnovio.pl.system.database.upgrade.rolling.UpgradeStateMachine;

/**
 * A rolling upgrade manager for bizrules related information
 */
public class BizRulesRollingUpgradeManager {
  private static BizRulesRollingUpgradeManager _instance = new BizRulesRollingUpgradeManager();

  private BizRulesRollingUpgradeManager() {
  }

  public static BizRulesRollingUpgradeManager getInstance() {
    return _instance;
  }

  public boolean isRollingUpgradeProcessStartedInDB() {
    return UpgradeStateMachine.isRollingUpgradeProcessInProgress();
  }
}
