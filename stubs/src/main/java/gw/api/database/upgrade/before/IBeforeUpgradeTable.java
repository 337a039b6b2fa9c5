// Stand-in for the host platform, not module code: a table as a before-upgrade trigger sees it.
package gw.api.database.upgrade.before;

/**
 * A table of the database before the upgrade: whether it exists, its columns, a bulk update of its rows.
 */
public interface IBeforeUpgradeTable {

  boolean exists();

  IBeforeUpgradeColumn getColumn(String name);

  IBeforeUpgradeUpdateBuilder update();
}
