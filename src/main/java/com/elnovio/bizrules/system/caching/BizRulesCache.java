/*
 * Contract for a startable cache that returns the rule versions to evaluate for a triggering point
 * key and can be flushed on demand.
 */
package com.elnovio.bizrules.system.caching;

import com.elnovio.pl.system.dependency.Startable;

import entity.RuleVersion;

import java.util.List;

import typekey.TriggeringPointKey;

public interface BizRulesCache extends Startable {
  List<RuleVersion> getEvaluatedVersions(TriggeringPointKey triggeringPointKey);
  void invalidateCache();
}
