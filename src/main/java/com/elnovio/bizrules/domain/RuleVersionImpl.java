/*
 * Implements the domain behaviour of a rule version: edit and lock checks, an ordered list of
 * parent edges, and validation that runs before insert and update. Both beforeInsert and
 * beforeUpdate go through beforeChange. It rejects a sole parent that has the same rule and
 * status, requires the version to be editable when any field other than the always-mutable ones
 * changed, and then checks how all versions of the rule are split between mutable and immutable.
 * The lock is stored as TRUE or null in an internal field. isEditable reads original, pre-change
 * values of status and lock.
 */
package com.elnovio.bizrules.domain;

import static com.elnovio.bizrules.system.internal.InternalMethods.asRuleVersionInternal;
import static java.lang.Boolean.TRUE;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elnovio._generated.entity.RuleVersionInternal;
import com.elnovio.bizrules.management.AbstractRuleVersionAware;
import com.elnovio.bizrules.management.RuleLockedForUpdateException;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.bizrules.management.RuleVersionInternalMethods;
import com.elnovio.commons.metadata.collections.BeanArrayList;

import entity.Rule;
import entity.RuleVersion;
import entity.RuleVersionAware;
import entity.RuleVersionParentEdge;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleStatus;

/**
 * Implementation of {@link RuleVersionDomainMethods}.
 */
public class RuleVersionImpl extends AbstractRuleVersionAware<RuleVersion> implements RuleVersionDomainMethods, RuleVersionInternalMethods {

  /**
   * Fields whose change alone skips the mutability check in beforeChange; only the deployment
   * tags, so they can be changed on non-draft or locked versions.
   */
  private static final Set<String> ALWAYS_MUTABLE_FIELD_NAMES = ImmutableSet.of(
      RuleVersion.DEPLOYMENTTAGS_PROP.getName());

  /**
   * List view over the owner's parent-edge array, ordered by the edge order-number column;
   * getParents, addParent and getAuditTrailParent all work through it.
   */
  private final BeanArrayList<RuleVersionParentEdge> _parentBeanArrayList;

  public RuleVersionImpl(final RuleVersion owner) {
    super(owner);
    _parentBeanArrayList = new BeanArrayList<>(owner, (IArrayPropertyInfo) RuleVersion.PARENTEDGES_PROP.get(),
        (IColumnPropertyInfo) RuleVersionParentEdge.ORDERNUMBER_PROP.get());
  }

  @Override
  public String getGlobalVersionID() {
    return getOwner().getPublicID();
  }

  @Override
  public boolean isEditable() {
    // A new version is always editable; otherwise the original status must be draft.
    RuleVersion owner = getOwner();
    if (owner.isNew()) {
      return true;
    }
    if (!Objects.equals(owner.getOriginalValue(RuleVersion.STATUS_PROP.get()), RuleStatus.TC_DRAFT)) {
      return false;
    }
    // Blocked only when the version is locked now and was locked originally; locking it in this
    // change, or unlocking it, leaves it editable so that change can be saved.
    return !isLocked() || !Objects.equals(owner.getOriginalValue(RuleVersion.LOCKEDINTERNAL_PROP.get()), TRUE);
  }

  @Override
  public boolean isLocked() {
    return Objects.equals(asRuleVersionInternal(getOwner()).isLockedInternal(), TRUE);
  }

  @Override
  public void setLocked(boolean locked) {
    // Unlocking stores null rather than FALSE; isLocked compares against TRUE, so null and FALSE
    // both read as unlocked.
    asRuleVersionInternal(getOwner()).setLockedInternal(locked ? TRUE : null);
  }

  @Override
  public void beforeInsert() {
    beforeChange();
  }

  @Override
  public void beforeRemove() {
    // do nothing
  }

  @Override
  public void beforeUpdate() {
    beforeChange();
  }

  @Override
  public List<RuleVersion> getParents() {
    // Lazy view computed on each access, so it reflects edges added later.
    return Lists.transform(_parentBeanArrayList, RuleVersionParentEdge::getParent);
  }

  @Override
  public void addParent(RuleVersion parent, boolean auditTrailParent) {
    // Equality, not assignability, is tested, so a parent of a subtype or supertype is rejected.
    if (!((Object) parent.getIntrinsicType()).equals(getOwner().getIntrinsicType())) {
      throw new IllegalArgumentException(parent.getIntrinsicType() + " is not expected");
    }
    // At most one audit-trail parent may exist; getAuditTrailParent depends on this, because
    // getOnlyElement throws when it finds two.
    if (auditTrailParent && getAuditTrailParent() != null) {
      throw new IllegalArgumentException("Audit Trail Parent is already defined");
    }
    // The edge is created in the owner's bundle.
    RuleVersionParentEdge edge = new RuleVersionParentEdge(getOwner().getBundle());
    edge.setParent(parent);
    edge.setAuditTrailParent(auditTrailParent);
    _parentBeanArrayList.add(edge);
  }

  @Override
  public RuleVersion getAuditTrailParent() {
    List<RuleVersion> auditTrailParents = _parentBeanArrayList.stream()
        .filter(RuleVersionParentEdge::isAuditTrailParent)
        .map(RuleVersionParentEdge::getParent)
        .collect(Collectors.toList());
    // Returns null when no edge is flagged.
    return Iterables.getOnlyElement(auditTrailParents, null);
  }

  private void beforeChange() {
    RuleVersion owner = getOwner();
    // Only a sole parent is compared. Example: a draft version whose only parent is a draft of the
    // same rule fails; with two parents the check is skipped.
    if (owner.getParents().size() == 1) { // check exactly one parent
      RuleVersion parent = Iterables.getOnlyElement(owner.getParents());
      if (parent != null) {
        if (Objects.equals(owner.getRule(), parent.getRule()) && Objects.equals(owner.getStatus(), parent.getStatus())) {
          throw new IllegalStateException(
              "The version status cannot be " + owner.getStatus().getCode() + ", because the parent version has exactly the same status and rule.");
        }
      }
    }
    // If only DEPLOYMENTTAGS changed, the difference is empty and the mutability check is skipped.
    if (!Sets.difference(owner.getChangedFields(), ALWAYS_MUTABLE_FIELD_NAMES).isEmpty()) {
      checkVersionMutability(owner);
    }
    // Runs whatever fields changed.
    checkRuleOwnersConsistency(owner.getRule());
  }

  private static void checkRuleOwnersConsistency(final Rule rule) {
    List<RuleVersion> mutableVersions = new ArrayList<>();
    List<RuleVersion> immutableVersions = new ArrayList<>();
    // A version counts as mutable only when it is draft and not locked. The check passes only when
    // all versions are immutable, or when there is exactly one version and it is mutable. Example:
    // two locked versions plus one unlocked draft throws; three locked versions pass.
    for (final RuleVersionAware owner : RuleVersionDependentImpl.getOwners(rule)) {
      RuleVersion version = (RuleVersion) owner;
      RuleVersionInternal intVersion = asRuleVersionInternal(version);
      if (Objects.equals(intVersion.getStatus(), RuleStatus.TC_DRAFT) && !intVersion.isLocked()) {
        mutableVersions.add(version);
      } else {
        immutableVersions.add(version);
      }
    }
    if ((immutableVersions.size() > 0 && mutableVersions.size() > 0) || mutableVersions.size() > 1) {
      throw new IllegalStateException("Multiple versions share one rule. Mutable: " + mutableVersions + ", immutable: " + immutableVersions);
    }
  }

  /**
   * isEditable uses original values, while the lock test below uses the current value. A
   * non-editable locked version raises RuleLockedForUpdateException; any other non-editable
   * version raises IllegalStateException with its status code.
   */
  public static void checkVersionMutability(final RuleVersion version) {
    if (!version.isEditable()) {
      if (asRuleVersionInternal(version).isLocked()) {
        throw new RuleLockedForUpdateException(version);
      }
      throw new IllegalStateException("Rule-version with status = " + version.getStatus().getCode() + " is immutable");
    }
  }

}
