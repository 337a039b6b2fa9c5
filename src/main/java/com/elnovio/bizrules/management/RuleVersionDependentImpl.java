package com.elnovio.bizrules.management;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.elnovio.bizrules.domain.RuleVersionImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.entity.BeanStatus;
import com.elnovio.pl.persistence.code.EntityInternalAccess;

import entity.Rule;
import entity.RuleVersion;
import entity.RuleVersionAware;
import entity.RuleVersionDependent;

import gw.pl.persistence.core.Bundle;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

public class RuleVersionDependentImpl<T extends RuleVersionDependent> extends AbstractRuleVersionAware<T>
{
  public RuleVersionDependentImpl(T owner)
  {
    super(owner);
  }

  @Override
  public void beforeInsert() {
    beforeChange(BeanStatus.INSERT);
  }

  @Override
  public void beforeRemove() {
    beforeChange(BeanStatus.DELETE);
  }

  @Override
  public void beforeUpdate() {
    beforeChange(BeanStatus.UPDATE);
  }

  /**
   * Read-only operations never count as mutations. Subclasses may narrow this further.
   */
  protected boolean doesChangeMutateRuleVersion(BeanStatus operation) {
    return !operation.isReadOnly();
  }

  /**
   * Will also find RuleVersionDependent parents of this bean, and so on until a RuleVersion is found.
   */
  private void beforeChange(BeanStatus operation) {
    if (!doesChangeMutateRuleVersion(operation)) {
      return;
    }
    final Set<RuleVersion> existingVersions = getAllAffectedExistingVersions();

    // Changes reachable only from unsaved versions need no mutability check or audit refresh.
    if (existingVersions.isEmpty()) {
      // only new versions are affected
      return;
    }
    // A bean shared by two existing versions cannot change without changing both, so any change to
    // it throws.
    if (existingVersions.size() > 1) {
      throw new IllegalStateException(getOwner().getID() + " is immutable, because it is shared by multiple versions: " + existingVersions);
    }

    final RuleVersion version = Iterables.getOnlyElement(existingVersions);
    // The mutability check runs before touch(), so the version is not touched if the check throws.
    RuleVersionImpl.checkVersionMutability(version);
    version.touch();

    // If the rule is being removed in this bundle, there is nothing to refresh.
    final Bundle bundle = version.getBundle();
    final Rule rule = version.getRule();

    if (!bundle.getRemovedBeans().contains(rule)) {
      InternalMethods.asRuleInternal(rule).saveValidationInfoNow();
      BizRulesDependencies.getBizRulesVersionController().refreshRuleAuditRecordRaw(rule, false);
    }
  }

  /**
   * Collect the list of RuleVersionAware beans affected by the current change (self and all parents up
   * to rule version) and return any existing RuleVersion. The search does not go past a RuleVersion.
   */
  private Set<RuleVersion> getAllAffectedExistingVersions() {
    final Set<RuleVersion> versions = new HashSet<>();
    final Set<RuleVersionAware> visited = new HashSet<>();
    final Queue<RuleVersionDependent> queue = new ArrayDeque<>();

    // Breadth-first walk up the owners. visited stops cycles and repeat visits to owners shared by
    // several paths.
    queue.offer(getOwner());
    visited.add(getOwner());

    while (!queue.isEmpty()) {
      final RuleVersionDependent bean = queue.poll();

      for (RuleVersionAware owner: getOwners(bean)) {
        if (visited.contains(owner)) continue;

        visited.add(owner);

        // The walk stops at a RuleVersion, and unsaved versions are not collected. Any other owner
        // must be a RuleVersionDependent, or the cast throws ClassCastException.
        if (owner instanceof RuleVersion) {
          if (!owner.isNew()) {
            versions.add((RuleVersion) owner);
          }
        } else {
          queue.offer((RuleVersionDependent) owner);
        }
      }
    }

    return versions;
  }

  public static Iterable<? extends RuleVersionAware> getOwners(RuleVersionDependent entity) {
    gw.bizrules.domain.RuleVersionDependent internal = (gw.bizrules.domain.RuleVersionDependent) EntityInternalAccess.getInternalInterface(entity);

    // Null owners are dropped, so callers never see them.
    return Iterables.filter(internal.getOwners(), Predicates.notNull());
  }
}
