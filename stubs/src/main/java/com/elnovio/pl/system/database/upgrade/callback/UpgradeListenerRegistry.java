// Stand-in for the host platform, not module code: a module's contribution of upgrade listeners.
package com.elnovio.pl.system.database.upgrade.callback;

import com.google.common.collect.ImmutableList;

/**
 * A module's extension of the upgrade listener registry: adds its listeners.
 */
public interface UpgradeListenerRegistry {

  void addListeners(ImmutableList.Builder<UpgradeListener> listenersBuilder);
}
