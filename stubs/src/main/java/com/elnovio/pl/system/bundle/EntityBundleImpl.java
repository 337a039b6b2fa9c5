// Stand-in for the host platform, not module code: a writable bundle.
package com.elnovio.pl.system.bundle;

import entity.KeyableBean;
import gw.pl.persistence.core.Key;
import gw.transaction.BundleTransactionCallback;

import com.elnovio.pl.domain.persistence.core.impl.BundleImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.persistence.code.BeanBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A writable bundle. Its commit calls the delegates' pre-insert / pre-update / pre-remove callbacks until no new or
 * changed bean appears, writes every change to the store at once (failing on a concurrent change), calls the
 * delegates' {@link CommitCallback}s and the bundle's transaction callbacks, and makes the written rows the beans'
 * new originals. The store then tells the shared read-only bundle and the caches.
 */
public class EntityBundleImpl extends BundleImpl {

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void commit() {
    for (BundleTransactionCallback callback : getBundleTransactionCallbacks()) {
      callback.beforeCommit(this);
    }
    runPreCommitCallbacks();

    List<EntityStore.Change> changes = new ArrayList<>();
    List<BeanBase> written = new ArrayList<>();
    List<BeanBase> removed = new ArrayList<>();
    for (BeanBase bean : getBeans()) {
      if (bean.isRemoved()) {
        if (!bean.isNew()) {
          changes.add(new EntityStore.Change(bean.getID(), bean.getIntrinsicType(), null,
                                             bean.getLoadedBeanVersion()));
        }
        removed.add(bean);
      } else if (bean.isNew()) {
        changes.add(new EntityStore.Change(bean.getID(), bean.getIntrinsicType(), bean.getValuesForWrite(), null));
        written.add(bean);
      } else if (bean.isTouched() || bean.hasChangedValues()) {
        changes.add(new EntityStore.Change(bean.getID(), bean.getIntrinsicType(), bean.getValuesForWrite(),
                                           bean.getLoadedBeanVersion()));
        written.add(bean);
      }
    }
    Map<Key, EntityRow> rows = EntityStore.get().write(changes);
    synchronized (this) {
      for (BeanBase bean : removed) {
        _beans.remove(bean.getID());
      }
    }
    for (BeanBase bean : written) {
      bean.committed(rows.get(bean.getID()));
    }
    for (BeanBase bean : written) {
      for (Object delegate : bean.getDelegates()) {
        if (delegate instanceof CommitCallback) {
          ((CommitCallback) delegate).afterDatabaseWrite();
        }
      }
    }
    for (BundleTransactionCallback callback : getBundleTransactionCallbacks()) {
      callback.afterWriteToDatabase(this);
    }
    List<BundleTransactionCallback> callbacks = getBundleTransactionCallbacks();
    clearBundleTransactionCallbacks();
    for (BundleTransactionCallback callback : callbacks) {
      callback.afterCommit(this);
    }
  }

  private void runPreCommitCallbacks() {
    Set<KeyableBean> inserted = new HashSet<>();
    Set<KeyableBean> updated = new HashSet<>();
    Set<KeyableBean> removed = new HashSet<>();
    boolean progress = true;
    while (progress) {
      progress = false;
      for (BeanBase bean : getBeans()) {
        if (bean.isRemoved()) {
          if (!bean.isNew() && removed.add(bean)) {
            for (Object delegate : bean.getDelegates()) {
              if (delegate instanceof RemoveCallback) {
                ((RemoveCallback) delegate).beforeRemove();
              }
            }
            progress = true;
          }
        } else if (bean.isNew()) {
          if (inserted.add(bean)) {
            for (Object delegate : bean.getDelegates()) {
              if (delegate instanceof InsertCallback) {
                ((InsertCallback) delegate).beforeInsert();
              }
            }
            progress = true;
          }
        } else if (bean.isTouched() || bean.hasChangedValues()) {
          if (updated.add(bean)) {
            for (Object delegate : bean.getDelegates()) {
              if (delegate instanceof UpdateCallback) {
                ((UpdateCallback) delegate).beforeUpdate();
              }
            }
            progress = true;
          }
        }
      }
    }
  }
}
