// Stand-in for the host platform, not module code: a column as a before-upgrade trigger sees it.
package gw.api.database.upgrade.before;

/**
 * A column of a table before the upgrade: whether it exists; creating and dropping it.
 */
public interface IBeforeUpgradeColumn {

  boolean exists();

  void create();

  void drop();

  String getName();
}
