// Stand-in for the host platform, not module code: loads the arrays and links of a set of beans in bulk.
package com.elnovio.commons.preload;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads, for a set of beans, the beans their arrays and links reach. With the in-memory store a bean's arrays and
 * links are read from its bundle, so loading is reading them once.
 */
public abstract class PreloaderBase<T extends KeyableBean> {

  private final List<T> _beans = new ArrayList<>();

  protected PreloaderBase(Iterable<T> beans) {
    for (T bean : beans) {
      _beans.add(bean);
    }
  }

  /** Loads the beans with those keys into the bundle (keys whose beans are gone give nothing). */
  @SuppressWarnings("unchecked")
  protected static <T extends KeyableBean> Iterable<T> loadBeans(Bundle bundle, Set<Key> keys) {
    List<T> beans = new ArrayList<>();
    for (Key key : keys) {
      KeyableBean bean = bundle.loadBean(key);
      if (bean != null) {
        beans.add((T) bean);
      }
    }
    return beans;
  }

  /** The elements of the array of every bean (of the array's owner type). */
  protected Iterable<KeyableBean> loadArray(IArrayPropertyInfo array) {
    Set<KeyableBean> loaded = new LinkedHashSet<>();
    Class<?> ownerClass = array.getOwnersType_Entity().getBackingClass();
    for (T bean : _beans) {
      if (ownerClass.isInstance(bean)) {
        for (Object element : (Object[]) bean.getFieldValue(array)) {
          loaded.add((KeyableBean) element);
        }
      }
    }
    return loaded;
  }

  /**
   * The beans the link reaches: the targets, when the link is on the beans' type; the beans whose link points at
   * them, when the link is on another type.
   */
  protected Iterable<KeyableBean> loadLink(ILinkPropertyInfo link) {
    Set<KeyableBean> loaded = new LinkedHashSet<>();
    Class<?> ownerClass = link.getOwnersType_Entity().getBackingClass();
    for (T bean : _beans) {
      if (ownerClass.isInstance(bean)) {
        Object target = bean.getFieldValue(link);
        if (target instanceof KeyableBean) {
          loaded.add((KeyableBean) target);
        }
      } else if (bean.getBundle() != null) {
        for (KeyableBean referrer : ((com.elnovio.pl.domain.persistence.core.impl.BundleImpl) bean.getBundle())
            .findReferrers(link, bean.getID())) {
          loaded.add(referrer);
        }
      }
    }
    return loaded;
  }

  /** The beans the preloader was made with. */
  public Iterable<T> getBeans() {
    return _beans;
  }
}
