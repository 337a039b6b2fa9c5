// Stand-in for the host platform, not module code: the shared read-only bundle.
package com.elnovio.pl.system.bundle;

import gw.entity.IEntityType;
import gw.pl.persistence.core.Key;

import com.elnovio.pl.domain.persistence.core.impl.BundleImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.persistence.code.BeanBase;

import java.util.Collection;
import java.util.Set;

/**
 * A bundle that can not be changed. The shared instance follows the store: after every write its beans are
 * reloaded in place (or dropped when their rows are gone), so what it gives is always the committed state.
 */
public class ReadOnlyBundle extends BundleImpl implements EntityStore.Listener {

  private static final ReadOnlyBundle SHARED = new ReadOnlyBundle();

  static {
    EntityStore.get().addListener(SHARED);
  }

  /** The shared read-only bundle. */
  public static ReadOnlyBundle getSharedInstance() {
    return SHARED;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  /** Nothing to write: a read-only bundle has no changes. */
  @Override
  public void commit() {
  }

  @Override
  public synchronized void rowsChanged(Collection<Key> keys, Set<IEntityType> types) {
    for (Key key : keys) {
      BeanBase bean = _beans.get(key);
      if (bean == null) {
        continue;
      }
      EntityRow row = EntityStore.get().getRow(key);
      if (row == null) {
        _beans.remove(key);
      } else {
        bean.reloadFrom(row);
      }
    }
  }
}
