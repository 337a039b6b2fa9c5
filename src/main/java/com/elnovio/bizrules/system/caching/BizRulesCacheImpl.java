/*
 * Caches, per triggering point key, the IDs of the rule versions the evaluated-version query
 * returns, and loads the beans from those IDs on each lookup. The state comes from the base
 * class's getCacheState, built through createCacheState. It is flushed when a change batch touches
 * Rule, RuleVersion or RuleHead, or when invalidateCache is called. init registers a single static
 * instance, and initCache forces the state to be built. When the preload parameter is on, versions
 * are run through BizRulesPreloader.
 */
package com.elnovio.bizrules.system.caching;

import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.cache.CacheChangeBatch;
import com.elnovio.pl.system.cache.RarelyChangingBeanDataCache;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.Rule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.api.database.IQueryResult;
import gw.api.database.Query;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.pl.persistence.core.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import typekey.TriggeringPointKey;

public class BizRulesCacheImpl extends RarelyChangingBeanDataCache<BizRulesCacheImpl.BizRulesCacheState> implements BizRulesCache {
  private static BizRulesCacheImpl _instance;

  public BizRulesCacheImpl() {
    super(RuleVersion.TYPE, BizRulesConfigParameters.BizRulesCacheStaleTimeMinutes, true);
  }

  public static void init() {
    // Repeated init calls reuse the existing instance but register it again.
    if (_instance == null) {
      _instance = new BizRulesCacheImpl();
    }

    BizRulesDependencies.setBizRulesCache(_instance);
  }

  public static void initCache() {
    // Needs init to have run first; otherwise _instance is null and this throws
    // NullPointerException.
    _instance.getCacheState();
  }

  protected BizRulesCacheState createCacheState() throws Exception {
    return new BizRulesCacheState();
  }

  protected void cacheChanged(CacheChangeBatch cacheChangeBatch) {
    if (cacheChangeBatch.containsChangesFor(Rule.TYPE.get()) || cacheChangeBatch.containsChangesFor(RuleVersion.TYPE.get()) || cacheChangeBatch.containsChangesFor(RuleHead.TYPE.get())) {
      flushCaches();
    }
  }

  @Override
  public List<RuleVersion> getEvaluatedVersions(TriggeringPointKey triggeringPointKey) {
    List<Key> keyList = getCacheState().getEvaluatedKeys(triggeringPointKey);
    // A key with no versions has no map entry and gets an empty immutable list.
    if (keyList == null) {
      return Collections.emptyList();
    }
    List<RuleVersion> versionList = (List<RuleVersion>) PLDependencies.getCommonDependencies().getEntitySource().loadBeans(keyList);
    // Throws rather than return a partial list when some cached IDs fail to load.
    if (keyList.size() != versionList.size()) {
      throw new IllegalStateException(String.format("%s could not load all cached beans. Only %d out of %d were loaded.", this.getClass().getSimpleName(), versionList.size(), keyList.size()));
    }

    if(isPreloaderEnabled()) {
      BizRulesPreloader ruleVersionBizRulesPreloader = new BizRulesPreloader(RuleVersion.TYPE.get(), versionList);
      ruleVersionBizRulesPreloader.load();
    }

    return versionList;
  }

  @Override
  public void invalidateCache() {
    flushCaches();
  }

  private boolean isPreloaderEnabled() {
    // Boolean.TRUE.equals treats an unset (null) parameter as false.
    return Boolean.TRUE.equals(BizRulesConfigParameters.PreloadBizRulesBeansCacheEnabled.getValue());
  }


  class BizRulesCacheState {
    private HashMap<TriggeringPointKey, List<Key>> _cache;

    private BizRulesCacheState() {
      Query<RuleVersion> query = EvaluatedQueryFactory.create(Rule.TYPE).createVersionQuery(v -> {});
      _cache = new HashMap<>();
      // Versions are appended in query order, so each key's list stays in ascending ID order.
      IQueryResult<RuleVersion, RuleVersion> queryResult = query.select().orderBy(RuleVersion.ID_PROP.get());
      // Preloading runs over the same query result before the loop below reads each version's
      // rule.
      if(isPreloaderEnabled()) {
        BizRulesPreloader ruleVersionBizRulesPreloader = new BizRulesPreloader(RuleVersion.TYPE.get(), queryResult);
        ruleVersionBizRulesPreloader.load();
      }

      for(RuleVersion version : queryResult) {
        // Versions are grouped by their rule's triggering point key, and only the ID is stored.
        TriggeringPointKey key = version.getRule().getTriggeringPointKey();
        List<Key> versionList = _cache.computeIfAbsent(key, k->new ArrayList<>());
        versionList.add(version.getID());
      }
    }

    public List<Key> getEvaluatedKeys(TriggeringPointKey triggeringPointKey) {
      return _cache.get(triggeringPointKey);
    }
  }
}
