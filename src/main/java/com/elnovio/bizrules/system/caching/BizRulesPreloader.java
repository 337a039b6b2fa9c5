/*
 * Preloads beans reachable from a group of beans of one entity type, wave by wave. load fetches
 * every owned array and link listed in the entity's metadata, groups the newly seen beans by
 * concrete type, and recurses with a new preloader for each type. All preloaders in one run share
 * _loadedBeans, so each bean is expanded at most once and cycles in the bean graph end. loadArray,
 * loadLink and getBeans are inherited.
 */
package com.elnovio.bizrules.system.caching;

import entity.KeyableBean;

import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Key;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BizRulesPreloader<T extends KeyableBean> extends BizRulesPreloaderBase<T> {

  /**
   * Profiler tag around every load call, including nested waves.
   */
  private static final ProfilerTag PRELOAD_RULES = new ProfilerTag("PreloadBizRules");

  /**
   * Shared with nested preloaders through the protected constructors, while the public ones start
   * empty. The starting beans are not added, so they can come back once in a later wave.
   */
  private Set<KeyableBean> _loadedBeans;
  private IEntityType _beanType;

  public BizRulesPreloader(IEntityType beanType, Iterable<T> beanIterable) {
    super(beanIterable);
    _beanType = beanType;
    _loadedBeans = new HashSet<KeyableBean>();
  }

  public BizRulesPreloader(IEntityType beanType, Set<Key> beanKeys) {
    super(beanKeys);
    _beanType = beanType;
    _loadedBeans = new HashSet<KeyableBean>();
  }

  protected BizRulesPreloader(Set<KeyableBean> loadedBeans, IEntityType beanType, Iterable<T> beanIterable) {
    super(beanIterable);
    _beanType = beanType;
    _loadedBeans = loadedBeans;
  }

  protected BizRulesPreloader(Set<KeyableBean> loadedBeans, IEntityType beanType, Set<Key> beanKeys) {
    super(beanKeys);
    _beanType = beanType;
    _loadedBeans = loadedBeans;
  }

  public Iterable<T> load() {
    // try-with-resources pops the profiler frame even if loading throws.
    try (ProfilerFrame ignored = Profiler.push(PRELOAD_RULES)) {

      //load all arrays
      Map<IEntityType, Set<KeyableBean>> beansByType = new HashMap<IEntityType, Set<KeyableBean>>();

      Set<IArrayPropertyInfo> beanArrays = getOwnedArraysForEntityType(_beanType);
      for (IArrayPropertyInfo arrayPropertyInfo : beanArrays) {
        Iterable<KeyableBean> beans = loadArray(arrayPropertyInfo);
        splitBeansByType(beansByType, beans);
      }

      Set<ILinkPropertyInfo> beanLinks = getLinksForEntityType(_beanType);
      for (ILinkPropertyInfo linkPropertyInfo : beanLinks) {
        Iterable<KeyableBean> beans = loadLink(linkPropertyInfo);
        splitBeansByType(beansByType, beans);
      }

      Set<IEntityType> beanTypes = beansByType.keySet();
      for (IEntityType beanType : beanTypes) {
        Set<KeyableBean> beans = beansByType.get(beanType);
        // The raw cast is needed because the set holds KeyableBean while the constructor expects
        // Iterable<T>.
        BizRulesPreloader preloaderNextWave = new BizRulesPreloader(_loadedBeans, beanType, (Iterable) beans);
        preloaderNextWave.load();
      }
    }
    return getBeans();
  }

  protected void splitBeansByType(Map<IEntityType, Set<KeyableBean>> beansByType, Iterable<KeyableBean> beans) {
    for (KeyableBean bean : beans) {
      // Marking a bean as soon as it is grouped means a bean reached through both an array and a
      // link lands in only one group.
      if (!_loadedBeans.contains(bean)) {
        IEntityType beanType = bean.getIntrinsicType();
        Set<KeyableBean> beanList = beansByType.computeIfAbsent(beanType, k -> new HashSet<KeyableBean>());
        beanList.add(bean);
        _loadedBeans.add(bean);
      }
    }
  }
}
