// Stand-in for the host platform, not module code: the common part of every bundle.
package com.elnovio.pl.domain.persistence.core.impl;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;
import gw.transaction.BundleTransactionCallback;

import com.elnovio.commons.entity.BeanStatus;
import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.pl.persistence.code.BeanBase;
import com.elnovio.pl.system.exception.ConcurrentDataChangeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bundle: its own copies of beans by key (loaded from the {@link EntityStore} on demand, or created in it).
 * Links, arrays and one-to-ones are resolved here, so they see the bundle's uncommitted changes.
 */
public abstract class BundleImpl implements BundleInternal {

  protected final Map<Key, BeanBase> _beans = new LinkedHashMap<>();
  private final List<BundleTransactionCallback> _callbacks = new ArrayList<>();

  /** Called by a bean created in (or attached to) this bundle. */
  public synchronized void beanCreated(BeanBase bean) {
    _beans.put(bean.getID(), bean);
  }

  /** Called by a bean of this bundle whose values or state changed. */
  public void beanChanged(BeanBase bean) {
  }

  /** The beans held (removed ones included). */
  public synchronized List<BeanBase> getBeans() {
    return new ArrayList<>(_beans.values());
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends Bean> T add(T bean) {
    BeanBase other = (BeanBase) bean;
    if (other.getBundle() == this) {
      return bean;
    }
    if (other.getBundle() == null) {
      other.attach(this);
      return bean;
    }
    BeanBase existing = _beans.get(other.getID());
    if (existing != null) {
      return (T) existing;
    }
    if (other.isNew()) {
      throw new IllegalArgumentException(other + " is new in another bundle");
    }
    EntityRow row = EntityStore.get().getRow(other.getID());
    if (row == null || row.getVersion() != other.getLoadedBeanVersion()) {
      throw new ConcurrentDataChangeException(other + " was changed or removed since it was read");
    }
    return (T) loadBean(other.getID());
  }

  @Override
  public synchronized KeyableBean loadBean(Key id) {
    BeanBase bean = _beans.get(id);
    if (bean != null) {
      return bean.isRemoved() ? null : bean;
    }
    EntityRow row = EntityStore.get().getRow(id);
    if (row == null) {
      return null;
    }
    bean = BeanBase.load(this, row);
    _beans.put(id, bean);
    return bean;
  }

  /** The beans of this bundle whose foreign key points at the target (committed ones loaded), ordered by ID. */
  public synchronized List<KeyableBean> findReferrers(ILinkPropertyInfo foreignKey, Key target) {
    IEntityType ownerType = foreignKey.getOwnersType_Entity();
    Class<?> ownerClass = ownerType.getBackingClass();
    String name = foreignKey.getName();
    List<BeanBase> result = new ArrayList<>();
    for (BeanBase bean : _beans.values()) {
      if (!bean.isRemoved() && ownerClass.isInstance(bean) && target.equals(bean.getRawFieldValue(foreignKey))) {
        result.add(bean);
      }
    }
    for (EntityRow row : EntityStore.get().getRows(ownerType)) {
      if (!_beans.containsKey(row.getKey()) && target.equals(row.getValue(name))) {
        result.add((BeanBase) loadBean(row.getKey()));
      }
    }
    result.sort(Comparator.comparingLong(bean -> bean.getID().getValue()));
    return new ArrayList<>(result);
  }

  /** Whether the bundle added, removed or re-pointed an element of the owner's array. */
  public synchronized boolean isArrayChanged(IArrayPropertyInfo array, Key owner) {
    ILinkPropertyInfo foreignKey = array.getArrayForeignKey();
    Class<?> elementClass = foreignKey.getOwnersType_Entity().getBackingClass();
    for (BeanBase bean : _beans.values()) {
      if (!elementClass.isInstance(bean)) {
        continue;
      }
      boolean pointsNow = owner.equals(bean.getRawFieldValue(foreignKey));
      boolean pointedBefore = !bean.isNew() && owner.equals(bean.getOriginalValue(foreignKey));
      if ((bean.isNew() && pointsNow && !bean.isRemoved()) || (bean.isRemoved() && pointedBefore)
          || (pointsNow != pointedBefore && !bean.isRemoved())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public synchronized Collection<KeyableBean> getBeansByRootType(IEntityType type) {
    IEntityType root = EntityTypeImpl.rootOf(type);
    List<KeyableBean> beans = new ArrayList<>();
    for (BeanBase bean : _beans.values()) {
      if (!bean.isRemoved() && EntityTypeImpl.rootOf(bean.getIntrinsicType()) == root) {
        beans.add(bean);
      }
    }
    return beans;
  }

  @Override
  public synchronized Collection<KeyableBean> getRemovedBeans() {
    List<KeyableBean> beans = new ArrayList<>();
    for (BeanBase bean : _beans.values()) {
      if (bean.isRemoved()) {
        beans.add(bean);
      }
    }
    return beans;
  }

  @Override
  public synchronized Collection<KeyableBean> getInsertedBeans() {
    List<KeyableBean> beans = new ArrayList<>();
    for (BeanBase bean : _beans.values()) {
      if (bean.isNew() && !bean.isRemoved()) {
        beans.add(bean);
      }
    }
    return beans;
  }

  @Override
  public synchronized Collection<KeyableBean> getUpdatedBeans() {
    List<KeyableBean> beans = new ArrayList<>();
    for (BeanBase bean : _beans.values()) {
      if (!bean.isNew() && !bean.isRemoved() && (bean.isTouched() || bean.hasChangedValues())) {
        beans.add(bean);
      }
    }
    return beans;
  }

  @Override
  public synchronized BeanStatus getStatusInBundle(Key id) {
    BeanBase bean = _beans.get(id);
    if (bean == null) {
      return BeanStatus.READONLY;
    }
    if (bean.isRemoved()) {
      return BeanStatus.DELETE;
    }
    if (bean.isNew()) {
      return BeanStatus.INSERT;
    }
    if (bean.isTouched() || bean.hasChangedValues()) {
      return BeanStatus.UPDATE;
    }
    return BeanStatus.READONLY;
  }

  @Override
  public synchronized void evict(Key id) {
    _beans.remove(id);
  }

  @Override
  public synchronized void addBundleTransactionCallback(BundleTransactionCallback callback) {
    _callbacks.add(callback);
  }

  /** Drops the registered transaction callbacks (after a commit ran them). */
  protected synchronized void clearBundleTransactionCallbacks() {
    _callbacks.clear();
  }

  @Override
  public synchronized List<BundleTransactionCallback> getBundleTransactionCallbacks() {
    return new ArrayList<>(_callbacks);
  }
}
