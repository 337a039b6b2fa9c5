// Stand-in for the host platform, not module code: a bundle, a unit of work over the in-memory store.
package gw.pl.persistence.core;

import entity.KeyableBean;
import gw.entity.IEntityType;
import gw.transaction.BundleTransactionCallback;

import java.util.Collection;
import java.util.List;

/**
 * A bundle: the beans one unit of work reads and changes, committed together.
 */
public interface Bundle extends BundleProvider {

  /** Brings the bean into this bundle and gives its writable copy here. */
  <T extends Bean> T add(T bean);

  /** The bean with that ID in this bundle (loaded from the store if needed), or null if it is gone. */
  KeyableBean loadBean(Key id);

  /** Removes the bean: its copy in this bundle is marked for removal at commit. */
  default void delete(Bean bean) {
    add(bean).remove();
  }

  /** Runs the commit callbacks and writes every change of the bundle to the store. */
  void commit();

  /** Whether the bundle can not be changed. */
  boolean isReadOnly();

  /** The beans of that root type held in this bundle (new and loaded ones, not removed ones). */
  Collection<KeyableBean> getBeansByRootType(IEntityType type);

  /** The beans marked for removal. */
  Collection<KeyableBean> getRemovedBeans();

  /** Registers a callback run around the commit. */
  void addBundleTransactionCallback(BundleTransactionCallback callback);

  /** The callbacks registered for the commit. */
  List<BundleTransactionCallback> getBundleTransactionCallbacks();

  @Override
  default Bundle getBundle() {
    return this;
  }
}
