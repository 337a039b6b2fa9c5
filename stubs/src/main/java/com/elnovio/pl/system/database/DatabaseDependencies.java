// Stand-in for the host platform, not module code: the database services of the platform.
package com.elnovio.pl.system.database;

import com.elnovio.pl.system.database.upgrade.callback.UpgradeListenerRegistryExtensions;

/**
 * The database services: the database and the upgrade listener registry.
 */
public final class DatabaseDependencies {

  // The in-memory store starts empty with every server start.
  private static final Database DATABASE = new Database(true);
  private static final UpgradeListenerRegistryExtensions UPGRADE_LISTENER_REGISTRY =
      new UpgradeListenerRegistryExtensions();

  private DatabaseDependencies() {
  }

  public static Database getDatabase() {
    return DATABASE;
  }

  public static UpgradeListenerRegistryExtensions getUpgradeListenerRegistry() {
    return UPGRADE_LISTENER_REGISTRY;
  }
}
