// Stand-in for the host platform, not module code: the database services of the platform.
package com.elnovio.pl.system.database;

import com.elnovio.pl.system.database.upgrade.callback.UpgradeListenerRegistryExtensions;

/**
 * The database services: the database and the upgrade listener registry.
 */
public final class DatabaseDependencies {

  private static final UpgradeListenerRegistryExtensions UPGRADE_LISTENER_REGISTRY =
      new UpgradeListenerRegistryExtensions();
  // The in-memory store starts empty with every server start, written by the current data model.
  private static volatile Database _database = new Database(true);

  private DatabaseDependencies() {
  }

  public static Database getDatabase() {
    return _database;
  }

  /** Sets the database the server runs on (e.g. one written by an older data model, before an upgrade). */
  public static void setDatabase(Database database) {
    _database = database;
  }

  public static UpgradeListenerRegistryExtensions getUpgradeListenerRegistry() {
    return UPGRADE_LISTENER_REGISTRY;
  }
}
