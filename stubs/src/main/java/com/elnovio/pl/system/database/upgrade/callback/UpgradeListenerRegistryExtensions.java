// Stand-in for the host platform, not module code: the registry the modules extend with upgrade listeners.
package com.elnovio.pl.system.database.upgrade.callback;

import com.elnovio.pl.system.dependency.Extendable;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform's upgrade listener registry: the modules register their extensions, and the database upgrade step
 * tells every listener they add that its work is done.
 */
public class UpgradeListenerRegistryExtensions implements Extendable<UpgradeListenerRegistry> {

  private final List<UpgradeListenerRegistry> _extensions = new CopyOnWriteArrayList<>();

  @Override
  public void registerExtension(UpgradeListenerRegistry extension) {
    _extensions.add(extension);
  }

  @Override
  public void unregisterExtension(UpgradeListenerRegistry extension) {
    _extensions.remove(extension);
  }

  /** The listeners of every registered extension, in registration order. */
  public List<UpgradeListener> getListeners() {
    ImmutableList.Builder<UpgradeListener> builder = ImmutableList.builder();
    for (UpgradeListenerRegistry extension : _extensions) {
      extension.addListeners(builder);
    }
    return builder.build();
  }

  /** The end of a full database upgrade: tells every listener. */
  public void fullUpgradeDatabaseWorkDone() {
    for (UpgradeListener listener : getListeners()) {
      listener.fullUpgradeDatabaseWorkDone();
    }
  }

  /** The end of a rolling database upgrade: tells every listener. */
  public void rollingUpgradeDatabaseWorkDone() {
    for (UpgradeListener listener : getListeners()) {
      listener.rollingUpgradeDatabaseWorkDone();
    }
  }

  /** The end of a backout of a database upgrade: tells every listener. */
  public void backoutDatabaseWorkDone() {
    for (UpgradeListener listener : getListeners()) {
      listener.backoutDatabaseWorkDone();
    }
  }
}
