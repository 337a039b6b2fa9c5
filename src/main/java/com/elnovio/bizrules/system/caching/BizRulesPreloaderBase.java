/*
 * Base for the rules preloaders. It builds the bean set either from given beans or by loading the
 * given keys into a new EntityBundleImpl. It also reads, from the entity's cached data-model info,
 * which owned arrays and which links to follow.
 */
package com.elnovio.bizrules.system.caching;

import com.elnovio.commons.preload.PreloaderBase;
import com.elnovio.pl.system.bundle.EntityBundleImpl;

import entity.KeyableBean;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Key;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BizRulesPreloaderBase<T extends KeyableBean> extends PreloaderBase<T> {

  protected BizRulesPreloaderBase(Iterable<T> beans) {
    super(beans);
  }

  protected BizRulesPreloaderBase(Set<Key> beanIds) {
    super(loadBeans(new EntityBundleImpl(), beanIds));
  }

  protected Set<IArrayPropertyInfo> getOwnedArraysForEntityType(IEntityType beanType) {
    // Copying into a HashSet drops any duplicate properties.
    return new HashSet<IArrayPropertyInfo>(beanType.getTypeInfo_Entity().getCachedOwnedArraysInDMFile());
  }


  protected Set<ILinkPropertyInfo> getLinksForEntityType(IEntityType beanType) {
    // owner links together with the foreign keys of arrays
    List<ILinkPropertyInfo> iLinkPropertyInfos = beanType.getTypeInfo_Entity().getCachedOwnerLinksInDMFile();
    Set<ILinkPropertyInfo> linkPropertyInfos = new HashSet<ILinkPropertyInfo>(iLinkPropertyInfos);

    iLinkPropertyInfos = beanType.getTypeInfo_Entity().getCachedArrayForeignKeysInDMFile();
    // The result is the union of owner links and array foreign keys, and a property in both lists
    // appears once.
    linkPropertyInfos.addAll(iLinkPropertyInfos);

    return linkPropertyInfos;
  }
}
