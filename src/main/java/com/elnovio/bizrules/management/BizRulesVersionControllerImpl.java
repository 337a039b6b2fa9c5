/*
 * Manages rule versions for one Rule subtype: it creates rules with a head and a first draft, adds
 * drafts and status versions linked to earlier versions as parents, deletes drafts, resets and
 * deploys heads. Histories and deployed ancestors are read through a version graph built from the
 * parent links. Heads and versions are looked up in the database and among the new beans of a
 * writable bundle. Drafts, status changes, draft deletion, resets and deployments clear the caches
 * of the shared number provider, which formats labels and hands out deployed numbers. start checks
 * the rule hierarchy and replaces the provider; stop clears its caches.
 */
package com.elnovio.bizrules.management;

import com.google.common.collect.Lists;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerImpl;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerInternal;
import com.elnovio.bizrules.management.queries.AllQueryFactory;
import com.elnovio.bizrules.management.queries.EvaluatedQueryFactory;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphBuilder;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraphTraverser;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.persistence.code.EntityInternalAccess;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.KeyableBean;
import entity.Rule;
import entity.RuleCondition;
import entity.RuleHead;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;
import entity.RuleVersionAware;
import entity.User;

import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.system.PLConfigParameters;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import typekey.RuleConditionType;
import typekey.RuleStatus;

/**
 * The version controller of the module: creates rules, drafts and versions, changes the head version's status,
 * deploys, and answers history, label and version-graph questions for one concrete Rule subtype, the one the host
 * application creates it with.
 */
public class BizRulesVersionControllerImpl<R extends Rule> implements BizRulesVersionControllerInternal {

  /**
   * The Rule subtype this controller serves; the deprecated createNewRule and the head-version
   * query use it.
   */
  private final EntityTypeReference<R> _ruleTypeReference;
  private final BizRulesExportImportControllerImpl _exportImportController;
  /**
   * Volatile so that a provider replaced by start is seen by threads that read the field
   * afterwards.
   */
  private volatile RuleVersionNumberProvider _numberProvider;

  /**
   * Builds the export-import controller and a first number provider, each given this controller;
   * the hierarchy is not checked until start.
   */
  public BizRulesVersionControllerImpl(EntityTypeReference<R> ruleTypeReference) {
    _ruleTypeReference = ruleTypeReference;
    _exportImportController = new BizRulesExportImportControllerImpl(this);
    _numberProvider = new RuleVersionNumberProvider(this);
  }

  // ---------------------------------------------------------------- lifecycle

  @Override
  public void start() throws Exception {
    BizRulesLoggerCategory.BIZRULES.info("Starting the rule version controller for {}", getRuleType().getName());
    // If the check throws, start fails before the provider is replaced and the previous provider
    // stays.
    new RuleHierarchyHelper().verifyHierarchy();
    _numberProvider = new RuleVersionNumberProvider(this);
  }

  @Override
  public void stop() throws Exception {
    BizRulesLoggerCategory.BIZRULES.info("Stopping the rule version controller for {}", getRuleType().getName());
    // Only clears caches; the provider object is kept until the next start replaces it.
    _numberProvider.invalidateCaches();
  }

  // ---------------------------------------------------------------- types and links

  @Override
  public BizRulesExportImportControllerInternal getExportImportController() {
    return _exportImportController;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Rule> EntityTypeReference<T> getRuleTypeReference() {
    // The cast through a wildcard hands the R reference out as any T with no check, so its get()
    // still returns R's type whatever T the caller names.
    return (EntityTypeReference<T>) (EntityTypeReference<?>) _ruleTypeReference;
  }

  @Override
  public IEntityType getRuleType() {
    return _ruleTypeReference.get();
  }

  @Override
  public IEntityType getRuleVersionType() {
    return RuleVersion.TYPE.get();
  }

  @Override
  public IEntityType getRuleHeadType() {
    return RuleHead.TYPE.get();
  }

  @Override
  public ILinkPropertyInfo getRuleLinkInfo() {
    // These casts assume the properties are link properties; otherwise a ClassCastException is
    // thrown.
    return (ILinkPropertyInfo) RuleVersion.RULE_PROP.get();
  }

  @Override
  public ILinkPropertyInfo getHeadVersionLinkInfo() {
    return (ILinkPropertyInfo) RuleHead.HEADVERSION_PROP.get();
  }

  @Override
  public ILinkPropertyInfo getDeployedVersionLinkInfo() {
    return (ILinkPropertyInfo) RuleHead.DEPLOYEDVERSION_PROP.get();
  }

  // ---------------------------------------------------------------- deployment settings

  @Override
  public boolean isDeploymentEnabled() {
    // Comparing with Boolean.TRUE makes an unset (null) parameter count as disabled.
    return Objects.equals(BizRulesConfigParameters.BizRulesDeploymentEnabled.getValue(), Boolean.TRUE);
  }

  @Override
  public Optional<String> getDeploymentId() {
    // Empty when the parameter is null; deploy calls get() on it, so there an unset ID throws
    // NoSuchElementException.
    return Optional.ofNullable((String) BizRulesConfigParameters.BizRulesDeploymentId.getValue());
  }

  @Override
  public boolean isVersionDeployed(RuleVersion version) {
    // A null version, or one whose rule has no head, is not deployed.
    if (version == null) {
      return false;
    }
    RuleHead head = getRuleHead(version);
    // Only the head's current deployed version matches, so a version deployed earlier and since
    // replaced returns false.
    return head != null && version.equals(head.getDeployedVersion());
  }

  // ---------------------------------------------------------------- queries

  @Override
  public Query<RuleVersion> createHeadVersionsQuery() {
    // The consumer passed does nothing, so the factory's version query is returned with no added
    // criteria.
    return new AllQueryFactory<>(_ruleTypeReference).createVersionQuery(rule -> {});
  }

  @Override
  public <T extends Rule> Query<RuleVersion> createEvaluatedVersionsQuery(FilterCriteria<T> filterCriteria) {
    // The type witness carries the caller's T through the unchecked getRuleTypeReference.
    return EvaluatedQueryFactory.create(this.<T>getRuleTypeReference()).createVersionQuery(filterCriteria);
  }

  @Override
  public Query<DeployedRuleTag> createDeployedRuleTagQuery(Collection<String> ruleIds, Boolean importing) {
    // The Boolean is the Importing filter: null means every tag, otherwise only tags with that Importing value.
    Query<DeployedRuleTag> query = Queries.createQuery(DeployedRuleTag.TYPE.get());
    query.compareIn(DeployedRuleTag.GLOBALRULEID_PROP.get(), ruleIds);
    if (importing != null) {
      query.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, importing);
    }
    return query;
  }

  // ---------------------------------------------------------------- heads and history

  @Override
  public RuleHead getRuleHead(RuleVersion version) {
    // Looks the head up by the version's rule ID in the version's own bundle.
    return loadHeadByRuleId(version.getBundle(), version.getGlobalRuleID(), false);
  }

  @Override
  public RuleHead loadHeadByRuleId(Bundle bundle, String ruleId, boolean byTrigger) {
    // a head created in this bundle and not yet committed
    if (!bundle.isReadOnly()) {
      // Only a writable bundle is scanned for new heads, and the first with a matching rule ID
      // wins; a read-only bundle goes straight to the database.
      for (KeyableBean bean : bundle.getBeansByRootType(RuleHead.TYPE.get())) {
        RuleHead head = (RuleHead) bean;
        if (ruleId.equals(head.getGlobalRuleID())) {
          return head;
        }
      }
    }
    // Falls back to the stored heads, taking the first one with the rule ID.
    RuleHead stored = Queries.<RuleHead>createQuery(RuleHead.TYPE.get())
        .compare(RuleHead.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId)
        .select()
        .getFirstResult();
    // The stored head is swapped for the bundle's instance so that changes to it go into the
    // caller's bundle; no match gives null.
    return stored == null ? null : (RuleHead) bundle.loadBean(stored.getID());
  }

  @Override
  public RuleVersion loadVersionByKey(Bundle bundle, Key key) {
    // A bean of another type for the key throws ClassCastException.
    return (RuleVersion) bundle.loadBean(key);
  }

  @Override
  public List<RuleVersion> getExistingHistory(RuleHead head) {
    // The history ends at the current head version; a head with no version gives an empty list.
    return getHistoryEndingAt(head.getGlobalRuleID(), head.getHeadVersion(), head.getBundle());
  }

  @Override
  public List<RuleVersion> getImportingHistory(RuleHead head) {
    // During an import the history ends at the entry's new head version, or at its imported
    // version when no new head version is set.
    RuleImportTaskEntry entry = head.getInProgressImportTaskEntry();
    if (entry == null) {
      return getExistingHistory(head);
    }
    RuleVersion importingVersion = entry.getNewHeadVersion() != null ? entry.getNewHeadVersion() : entry.getImportedVersion();
    return getHistoryEndingAt(head.getGlobalRuleID(), importingVersion, head.getBundle());
  }

  /** The versions of the graph headed at the given version, oldest first. */
  private List<RuleVersion> getHistoryEndingAt(String ruleId, RuleVersion lastVersion, Bundle bundle) {
    if (lastVersion == null) {
      return Collections.emptyList();
    }
    // Keyed by version ID in query order, so each graph node's data, the version key, maps back to
    // its bean.
    Map<Key, RuleVersion> versionsByKey = new LinkedHashMap<>();
    for (RuleVersion version : findVersionsOfRule(ruleId, Optional.of(bundle))) {
      versionsByKey.put(version.getID(), version);
    }
    // Nodes are named by global version ID and carry the version key as data; the graph is headed
    // at lastVersion.
    RuleVersionGraph<Key> graph = buildGraph(versionsByKey.values()).withHead(lastVersion.getGlobalVersionID()).build();
    List<RuleVersion> newestFirst = new ArrayList<>();
    graph.traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<Key> node) {
        newestFirst.add(versionsByKey.get(node.getData()));
        return NodeVisitResult.CONTINUE;
      }
    });
    // Guava's Lists.reverse returns a reversed view of the collected list, so the last version
    // visited comes first.
    return Lists.reverse(newestFirst);
  }

  // ---------------------------------------------------------------- version graph

  @Override
  public RuleVersionGraphBuilder<Key> fetchVersionGraph(String ruleId, Optional<Bundle> bundle) {
    // The builder is returned without a head, so the caller picks one before build.
    return buildGraph(findVersionsOfRule(ruleId, bundle));
  }

  private RuleVersionGraphBuilder<Key> buildGraph(Collection<RuleVersion> versions) {
    RuleVersionGraphBuilder<Key> builder = RuleVersionGraphBuilder.create();
    for (RuleVersion version : versions) {
      // Parents are named by the same global version IDs the nodes are added under, so each edge
      // points at a node of this builder.
      List<String> parentIds = version.getParents().stream()
          .map(RuleVersion::getGlobalVersionID)
          .collect(Collectors.toList());
      builder.addNode(version.getGlobalVersionID(), version.getID(), parentIds);
    }
    return builder;
  }

  /**
   * Every version of the rule: the stored ones (loaded into the bundle when one is given) and, with a bundle, the
   * new ones of that bundle.
   */
  private List<RuleVersion> findVersionsOfRule(String ruleId, Optional<Bundle> bundle) {
    // A LinkedHashMap keyed by ID drops duplicates while keeping query order.
    Map<Key, RuleVersion> versions = new LinkedHashMap<>();
    for (RuleVersion stored : Queries.<RuleVersion>createQuery(RuleVersion.TYPE.get())
        .compare(RuleVersion.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId)
        .select()) {
      // With a bundle, each stored version is replaced by the bundle's instance, and a null result
      // from loadBean is skipped.
      RuleVersion version = bundle.isPresent() ? (RuleVersion) bundle.get().loadBean(stored.getID()) : stored;
      if (version != null) {
        versions.put(version.getID(), version);
      }
    }
    // New versions of a writable bundle are appended after the stored ones unless their ID is
    // already present.
    if (bundle.isPresent() && !bundle.get().isReadOnly()) {
      for (KeyableBean bean : bundle.get().getBeansByRootType(RuleVersion.TYPE.get())) {
        RuleVersion version = (RuleVersion) bean;
        if (ruleId.equals(version.getGlobalRuleID()) && !versions.containsKey(version.getID())) {
          versions.put(version.getID(), version);
        }
      }
    }
    return new ArrayList<>(versions.values());
  }

  @Override
  public Set<Key> getLastDeployedVersionKeys(RuleVersion ruleVersion, Optional<Bundle> bundle, Predicate<Key> preBranchFilter) {
    // The graph is headed at the given version, so the walk starts there.
    RuleVersionGraph<Key> graph = fetchVersionGraph(ruleVersion.getGlobalRuleID(), bundle)
        .withHead(ruleVersion.getGlobalVersionID())
        .build();
    Set<Key> result = new HashSet<>();
    graph.traverse(new RuleVersionGraphTraverser<Key>() {
      @Override
      protected NodeVisitResult visit(RuleVersionNode<Key> node) {
        // A key that passes the filter is collected and SKIP_ANCESTORS is returned for it; with
        // head H, tagged parent P and tagged grandparent G, the result is P's key alone.
        if (preBranchFilter.test(node.getData())) {
          result.add(node.getData());
          return NodeVisitResult.SKIP_ANCESTORS;
        }
        return NodeVisitResult.CONTINUE;
      }
    });
    return result;
  }

  // ---------------------------------------------------------------- creating rules, heads and versions

  @Override
  @Deprecated
  public RuleHead createNewRule(Bundle bundle) {
    // Uses the controller's own rule type.
    return createNewRule(bundle, _ruleTypeReference);
  }

  @Override
  public <T extends Rule> RuleHead createNewRule(Bundle bundle, EntityTypeReference<T> ruleType) {
    // The whole creation runs inside the CREATE permission check for the requested type.
    return RulePermission.CREATE.withPermissionCheck(ruleType.get(), this, () -> {
      Rule rule = (Rule) RuleCopier.newBean(ruleType.get(), bundle);
      RuleCondition condition = new RuleCondition(bundle);
      // A new rule starts with an always-true condition, initialized before it is attached.
      condition.setType(RuleConditionType.TC_ALWAYSTRUE);
      condition.initializeNewCondition();
      rule.setRuleCondition(condition);
      return createHeadFor(bundle, rule);
    });
  }

  @Override
  public RuleHead cloneRule(Bundle bundle, Rule sourceRule) {
    return RulePermission.CREATE.withPermissionCheck(sourceRule.getIntrinsicType(), this, () -> {
      // The permission check is on the source rule's type; the copy is made in the target bundle.
      Rule copy = RuleCopier.copyRule(sourceRule, bundle);
      return createHeadFor(bundle, copy);
    });
  }

  @Override
  public RuleHead createNewHead(Bundle bundle, Rule rule, boolean byTrigger) {
    // Same path as a new rule: a draft version and a head under a fresh rule ID.
    return createHeadFor(bundle, rule);
  }

  /** A new head whose single, draft version holds the rule, stamped for the current user, under a new rule ID. */
  private RuleHead createHeadFor(Bundle bundle, Rule rule) {
    // Stamps the rule for the current user and system before a version wraps it.
    refreshRuleAuditRecordRaw(rule, false);
    // No parent and no replaced versions, so createNewVersionRaw draws a new rule ID.
    RuleVersion version = createNewVersionRaw(bundle, null, Collections.emptyList(), null, RuleStatus.TC_DRAFT, rule, false);
    // The head takes the rule ID the version was given.
    RuleHead head = createNewEmptyHead(bundle, version.getGlobalRuleID());
    head.setHeadVersion(version);
    return head;
  }

  @Override
  public RuleHead createNewEmptyHead(Bundle bundle, String ruleId) {
    // The head has no version yet; the caller sets one.
    RuleHead head = new RuleHead(bundle);
    head.setGlobalRuleID(ruleId);
    return head;
  }

  @Override
  public RuleVersion createNewVersionRaw(Bundle bundle, String versionId, List<RuleVersion> replacedVersions,
                                         RuleVersion parentVersion, RuleStatus status, Rule rule, boolean byTrigger) {
    RuleVersion version = new RuleVersion(bundle);
    if (versionId != null) {
      // The public ID is set only when a version ID is given.
      version.setPublicID(versionId);
    }
    version.setRule(rule);
    version.setStatus(status);
    String ruleId;
    // The rule ID comes from the parent, else from the first replaced version, else is new: with
    // prefix "xy" it is "xy:" followed by a random UUID.
    if (parentVersion != null) {
      ruleId = parentVersion.getGlobalRuleID();
    } else if (!replacedVersions.isEmpty()) {
      ruleId = replacedVersions.get(0).getGlobalRuleID();
    } else {
      ruleId = PLConfigParameters.PublicIDPrefix.getValue() + ":" + UUID.randomUUID();
    }
    version.setGlobalRuleID(ruleId);
    if (parentVersion != null) {
      // Only parentVersion, which createMergedDraft passes as the audit-trail parent, is added
      // with the flag true.
      version.addParent(parentVersion, true);
    }
    for (RuleVersion replaced : replacedVersions) {
      // A replaced version equal to the parent is skipped so it is not added twice.
      if (!replaced.equals(parentVersion)) {
        version.addParent(replaced, false);
      }
    }
    // Stamped with the current user, which may be null, and the system ID.
    version.setCreateUserName(getCurrentUserName());
    version.setCreateSystemId(getSystemId());
    return version;
  }

  @Override
  public void changeHeadVersionRaw(RuleHead head, RuleVersion newVersion) {
    // Sets the head version with no permission check and no label invalidation.
    head.setHeadVersion(newVersion);
  }

  // ---------------------------------------------------------------- drafts and status

  @Override
  public RuleVersion createNewDraft(RuleHead head, Rule copySource) {
    return createNewDraft(head, copySource, false);
  }

  @Override
  public RuleVersion createNewDraft(RuleHead head, RuleVersion copySource) {
    // The source version is loaded into the head's bundle; its rule is copied, and it becomes a
    // second parent when it is not the head version.
    RuleVersion source = (RuleVersion) head.getBundle().loadBean(copySource.getID());
    return createDraft(head, source.getRule(), source);
  }

  @Override
  public RuleVersion createNewDraft(RuleHead head, Rule copySource, boolean unbranchedCopy) {
    // An unbranched copy gets no second parent; otherwise the newest history version holding the
    // rule is one, or none if no version holds it.
    return createDraft(head, copySource, unbranchedCopy ? null : findOwningVersion(head, copySource));
  }

  /** The newest version of the head's history that holds the rule, or null. */
  private RuleVersion findOwningVersion(RuleHead head, Rule rule) {
    // Matches by rule equality, so a rule shared by several versions, as after a status change,
    // resolves to the newest of them.
    return findNewestInHistory(head, version -> version.getRule().equals(rule));
  }

  /** The newest version of the head's history that matches, or null. */
  private RuleVersion findNewestInHistory(RuleHead head, Predicate<RuleVersion> matches) {
    // Walks the oldest-first history backwards, so the first match is the newest.
    for (RuleVersion version : Lists.reverse(getExistingHistory(head))) {
      if (matches.test(version)) {
        return version;
      }
    }
    return null;
  }

  /**
   * A new draft holding a copy of the rule. Its audit-trail parent is the head version; when the copy comes from
   * another, older version, that version is its second parent. The draft becomes the head version.
   */
  private RuleVersion createDraft(RuleHead head, Rule sourceRule, RuleVersion sourceVersion) {
    RuleVersion headVersion = head.getHeadVersion();
    // Copying from the head version itself adds no second parent.
    List<RuleVersion> replaced = sourceVersion != null && !sourceVersion.equals(headVersion)
        ? Collections.singletonList(sourceVersion)
        : Collections.emptyList();
    RuleVersion draft = createMergedDraft(head.getBundle(), headVersion, replaced, sourceRule);
    // The head moves only after the draft is built, so a failed permission check in
    // createMergedDraft leaves it unchanged.
    head.setHeadVersion(draft);
    return draft;
  }

  /**
   * A new draft version holding a copy of the rule, stamped for the current user, with the given audit-trail parent
   * and other parents. A mutable draft audit-trail parent is locked, as it becomes history.
   */
  public RuleVersion createMergedDraft(Bundle bundle, RuleVersion auditTrailParent, List<RuleVersion> otherParents, Rule sourceRule) {
    // Locking the parent, copying and creating all run inside the EDIT check on the source rule.
    return RulePermission.EDIT.withPermissionCheck(sourceRule, this, () -> {
      lockIfMutableDraft(auditTrailParent);
      // The rule is copied, so the draft never shares a rule with its parent.
      Rule copy = RuleCopier.copyRule(sourceRule, bundle);
      refreshRuleAuditRecordRaw(copy, false);
      RuleVersion draft = createNewVersionRaw(bundle, null, otherParents, auditTrailParent, RuleStatus.TC_DRAFT, copy, false);
      invalidateLabels();
      return draft;
    });
  }

  /** Locks the version if it is a draft that can still be edited, so that it stays as it is. */
  public void lockIfMutableDraft(RuleVersion version) {
    if (version != null && RuleStatus.TC_DRAFT.equals(version.getStatus())) {
      // The lock flag is reached through the internal interface and written only when not yet set.
      RuleVersionInternalMethods internal = (RuleVersionInternalMethods) EntityInternalAccess.getInternalInterface(version);
      if (!internal.isLocked()) {
        internal.setLocked(true);
      }
    }
  }

  @Override
  public RuleVersion changeHeadVersionStatus(RuleHead head, RuleStatus status) {
    RuleVersion headVersion = head.getHeadVersion();
    if (RuleStatus.TC_DRAFT.equals(status)) {
      // the caller edits the returned version: an editable head draft is returned as is, anything else is copied
      if (RuleStatus.TC_DRAFT.equals(headVersion.getStatus()) && !InternalMethods.asRuleVersionInternal(headVersion).isLocked()) {
        // Returned as is: no new version, no label invalidation.
        return headVersion;
      }
      // A locked draft or a non-draft head gets a new draft copied from the head version, with no
      // second parent.
      return createDraft(head, headVersion.getRule(), headVersion);
    }
    // Moving to APPROVED needs APPROVE; any other status except DRAFT needs EDIT.
    RulePermission permission = RuleStatus.TC_APPROVED.equals(status) ? RulePermission.APPROVE : RulePermission.EDIT;
    return permission.withPermissionCheck(headVersion.getRule(), this, () -> {
      // a status change is a new version sharing the rule; the old head stays in the audit trail
      lockIfMutableDraft(headVersion);
      // Unlike a draft, the new version holds the head's rule itself rather than a copy, so both
      // versions share that rule.
      RuleVersion newVersion = createNewVersionRaw(head.getBundle(), null, Collections.emptyList(), headVersion,
          status, headVersion.getRule(), false);
      head.setHeadVersion(newVersion);
      invalidateLabels();
      return newVersion;
    });
  }

  @Override
  public RuleVersion deleteDraft(RuleHead head) {
    RuleVersion draft = head.getHeadVersion();
    // Only a draft head can be deleted; a head with no version also throws.
    if (draft == null || !RuleStatus.TC_DRAFT.equals(draft.getStatus())) {
      throw new IllegalStateException("The head version of " + head.getGlobalRuleID() + " is not a draft");
    }
    return RulePermission.DELETE.withPermissionCheck(draft.getRule(), this, () -> {
      // The new head is the draft's audit-trail parent, else its first parent, else none.
      RuleVersion newHeadVersion = draft.getAuditTrailParent();
      if (newHeadVersion == null && !draft.getParents().isEmpty()) {
        newHeadVersion = draft.getParents().get(0);
      }
      // The head is moved off the draft before the draft is removed.
      head.setHeadVersion(newHeadVersion);
      removeVersion(draft);
      // With no earlier version left the head is removed too, and null is returned.
      if (newHeadVersion == null) {
        head.remove();
      }
      invalidateLabels();
      return newHeadVersion;
    });
  }

  /** Removes the version, its parent edges, and its rule when no other version holds that rule. */
  public void removeVersion(RuleVersion version) {
    Rule rule = version.getRule();
    boolean ruleShared = false;
    // The rule counts as shared when any owner other than this version holds it.
    for (RuleVersionAware owner : RuleVersionDependentImpl.getOwners(rule)) {
      if (!owner.equals(version)) {
        ruleShared = true;
      }
    }
    // Parent edges are removed first, then the version, then the rule if nothing else holds it.
    List<KeyableBean> parentEdges = new ArrayList<>(Arrays.asList(version.getParentEdges()));
    for (KeyableBean edge : parentEdges) {
      edge.remove();
    }
    version.remove();
    if (!ruleShared) {
      RuleCopier.removeRule(rule);
    }
  }

  @Override
  public RuleVersion resetHeadToLatestDeployedVersion(RuleHead head) {
    // With deployment enabled the target is the deployed version, otherwise the nearest tagged
    // ancestor; either may be null.
    RuleVersion resetTo = isDeploymentEnabled() ? head.getDeployedVersion() : findLatestTaggedAncestor(head);
    // The permission check reads the head version's rule, so a head with no version throws
    // NullPointerException here.
    return RulePermission.EDIT.withPermissionCheck(head.getHeadVersion().getRule(), this, () -> {
      // the abandoned work-in-progress versions stay as a branch no head reaches; a mutable draft among them is locked.
      // A rule never deployed is all work in progress: no version is left and the page goes back to the list
      lockIfMutableDraft(head.getHeadVersion());
      // A null target leaves the head with no version.
      head.setHeadVersion(resetTo);
      invalidateLabels();
      return resetTo;
    });
  }

  /** The nearest ancestor of the head version (or itself) carrying a tag that is not being imported. */
  private RuleVersion findLatestTaggedAncestor(RuleHead head) {
    RuleVersion headVersion = head.getHeadVersion();
    if (headVersion == null) {
      return null;
    }
    Set<Key> taggedKeys = new HashSet<>();
    // Only tags whose Importing is false count; their version keys become the filter for the graph
    // walk.
    for (DeployedRuleTag tag : createDeployedRuleTagQuery(Collections.singleton(head.getGlobalRuleID()), false).select()) {
      taggedKeys.add(tag.getRuleVersion().getID());
    }
    // Several keys can come back when the head's ancestry branches and more than one branch
    // reaches a tag.
    Set<Key> found = getLastDeployedVersionKeys(headVersion, Optional.of(head.getBundle()), taggedKeys::contains);
    if (found.isEmpty()) {
      return null;
    }
    // the newest of them in history order
    return findNewestInHistory(head, version -> found.contains(version.getID()));
  }

  // ---------------------------------------------------------------- deployment

  @Override
  public void deploy(Bundle bundle, RuleVersion version) {
    // The version is added to the bundle first so the checks and changes act on the bundle's
    // instance.
    RuleVersion toDeploy = bundle.add(version);
    RuleHead head = loadHeadByRuleId(bundle, toDeploy.getGlobalRuleID(), false);
    // Every check runs before any change, in this order: enabled, approved, is the head version,
    // not yet deployed.
    if (!isDeploymentEnabled()) {
      throw new IllegalStateException("Deployment is not enabled");
    }
    if (!RuleStatus.TC_APPROVED.equals(toDeploy.getStatus())) {
      throw new IllegalStateException("Only an approved version can be deployed: " + toDeploy.getGlobalVersionID());
    }
    // A version whose rule has no head fails here too.
    if (head == null || !toDeploy.equals(head.getHeadVersion())) {
      throw new IllegalStateException("Only the head version of a rule can be deployed: " + toDeploy.getGlobalVersionID());
    }
    if (toDeploy.equals(head.getDeployedVersion())) {
      throw new IllegalStateException("The version is deployed already: " + toDeploy.getGlobalVersionID());
    }
    RulePermission.DEPLOY.withPermissionCheck(toDeploy.getRule(), this, () -> {
      // The number comes from the provider; labels are cleared after the deployed version changes.
      int versionNumber = _numberProvider.getNextDeployedVersionNumber(head);
      // get() throws NoSuchElementException when the deployment ID parameter is unset.
      createDeploymentTag(bundle, toDeploy, getDeploymentId().get(), versionNumber, false);
      head.setDeployedVersion(toDeploy);
      invalidateLabels();
      BizRulesLoggerCategory.BIZRULES.info("Deployed rule {} version {} as number {}", toDeploy.getGlobalRuleID(),
          toDeploy.getGlobalVersionID(), versionNumber);
      // The callback has no result to give.
      return null;
    });
  }

  @Override
  public DeployedRuleTag createDeploymentTag(Bundle bundle, RuleVersion version, String deploymentId, int versionNumber, boolean triggersOn) {
    // The time comes from the system clock and the user from the current user; Importing is always
    // false for tags made here.
    DeployedRuleTag tag = new DeployedRuleTag(bundle);
    tag.setRuleVersion(version);
    tag.setGlobalRuleID(version.getGlobalRuleID());
    tag.setDeploymentId(deploymentId);
    tag.setVersionNumber(versionNumber);
    tag.setDeployed(PLDependencies.getSystemClock().getDateTime());
    tag.setDeployedByUserName(getCurrentUserName());
    tag.setImporting(false);
    return tag;
  }

  @Override
  public void checkThatRuleTypeSupported(IEntityType type) {
    // Abstract types and types not assignable to Rule are refused with a message the user can see.
    if (type.isAbstract() || !TypeUtil.isNominallyOrStructurallyAssignable(Rule.TYPE.get(), type)) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.UnsupportedRuleType", type.getRelativeName()));
    }
  }

  // ---------------------------------------------------------------- labels

  private void invalidateLabels() {
    // Clears the provider's caches after a head or deployment change.
    _numberProvider.invalidateCaches();
  }

  @Override
  public String formatDeployedVersion(String deploymentId, int versionNumber) {
    // Label calls go to whichever provider the volatile field holds at the time of the call.
    return _numberProvider.formatDeployedVersion(deploymentId, versionNumber);
  }

  @Override
  public String getLabelForExistingVersion(RuleVersion version, boolean evaluatedFlagVisible) {
    return _numberProvider.getLabelForExistingVersion(version, evaluatedFlagVisible);
  }

  @Override
  public String getLabelForImportingVersion(RuleVersion version) {
    return _numberProvider.getLabelForImportingVersion(version);
  }

  @Override
  public String getLabelForImportEntry(RuleImportTaskEntry entry) {
    return _numberProvider.getLabelForImportEntry(entry);
  }

  @Override
  public String getVersionNumberLabel(RuleVersion version) {
    return _numberProvider.getVersionNumberLabel(version);
  }

  // ---------------------------------------------------------------- audit

  @Override
  public void refreshRuleAuditRecordRaw(Rule rule, boolean byTrigger) {
    // runs inside commit callbacks: only real changes, so that the callbacks come to an end
    if (!rule.isChanged()) {
      // the update time is the platform's, stamped when the touched rule is written
      rule.touch();
    }
    // User name and system ID are written only when they differ, so no field change is made when
    // they already match.
    String userName = getCurrentUserName();
    if (!Objects.equals(userName, rule.getUpdateUserName())) {
      rule.setUpdateUserName(userName);
    }
    String systemId = getSystemId();
    if (!Objects.equals(systemId, rule.getUpdateSystemId())) {
      rule.setUpdateSystemId(systemId);
    }
  }

  @Override
  public String getSystemId() {
    // Falls back to the public ID prefix when no deployment ID is set.
    return getDeploymentId().orElse(PLConfigParameters.PublicIDPrefix.getValue());
  }

  @Override
  public String getCurrentUserName() {
    User user = PLDependencies.getCommonDependencies().getCurrentUser();
    // With no current user the name is null, and that null goes into the stamps.
    return user == null ? null : user.getUserName();
  }
}
