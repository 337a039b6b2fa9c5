// Stand-in for the host platform, not module code: a bulk update of a table before the upgrade.
package gw.api.database.upgrade.before;

/**
 * Sets columns on every row of a table before the upgrade.
 */
public interface IBeforeUpgradeUpdateBuilder {

  IBeforeUpgradeUpdateBuilder set(IBeforeUpgradeColumn column, Object value);

  int execute();
}
