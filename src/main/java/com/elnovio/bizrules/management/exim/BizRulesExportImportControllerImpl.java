package com.elnovio.bizrules.management.exim;

import com.google.common.collect.Iterables;
import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.management.exim.file.RuleFileFormatSupport;
import com.elnovio.bizrules.management.queries.AllQueryFactory;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.UserDisplayableException;
import com.elnovio.pl.web.controller.WebController;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleHead;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.web.WebFile;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.management.RuleExportImportTaskStatus;
import gw.bizrules.management.RuleExportImportTaskStatus.StatusType;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;
import gw.transaction.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;
import typekey.RuleStatus;

/**
 * The export/import controller of the module: export requests, import tasks and their entries, and the completion,
 * discarding and conflict resolution of imported rules. Owned by one version controller.
 */
public class BizRulesExportImportControllerImpl implements BizRulesExportImportControllerInternal {

  /** The largest number of values one IN list of a query holds. */
  private static final int MAX_NUMBER_OF_BIND_VARIABLES = 1000;

  private final BizRulesVersionControllerImpl<?> _versionController;
  private final AtomicInteger _rulesExported = new AtomicInteger();
  private final AtomicInteger _rulesImported = new AtomicInteger();

  public BizRulesExportImportControllerImpl(BizRulesVersionControllerImpl<?> versionController) {
    _versionController = versionController;
  }

  /**
   * Splits the values into chunks small enough for one IN list each.
   */
  public static Iterable<? extends Collection<Key>> partitionByMaxNumberOfBindVariables(Collection<Key> values) {
    return Iterables.partition(values, MAX_NUMBER_OF_BIND_VARIABLES);
  }

  @Override
  public BizRulesVersionControllerInternal getVersionController() {
    return _versionController;
  }

  // ---------------------------------------------------------------- queries

  @Override
  public Query<RuleExportTask> createExportTasksQuery() {
    return Queries.createQuery(RuleExportTask.TYPE.get());
  }

  @Override
  public Query<RuleExportTaskEntry> createExportTaskEntriesQuery(RuleExportTask exportTask) {
    Query<RuleExportTaskEntry> query = Queries.createQuery(RuleExportTaskEntry.TYPE.get());
    query.compare(RuleExportTaskEntry.TASK_PROP.get(), Relop.Equals, exportTask.getID());
    return query;
  }

  @Override
  public Query<RuleImportTask> createImportTasksQuery() {
    return Queries.createQuery(RuleImportTask.TYPE.get());
  }

  @Override
  public Query<RuleImportTaskEntry> createImportTaskEntriesQuery(RuleImportTask importTask) {
    Query<RuleImportTaskEntry> query = Queries.createQuery(RuleImportTaskEntry.TYPE.get());
    query.compare(RuleImportTaskEntry.TASK_PROP.get(), Relop.Equals, importTask.getID());
    return query;
  }

  @Override
  public Query<RuleVersion> createExportingVersionsQuery(RuleExportTask exportTask) {
    Query<RuleVersion> query = Queries.createQuery(_versionController.getRuleVersionType());
    query.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, createExportTaskEntriesQuery(exportTask),
        RuleExportTaskEntry.RULEVERSION_PROP.get());
    return query;
  }

  @Override
  @Deprecated
  public boolean doesPendingImportExist() {
    return doesPendingImportExist(_versionController.getRuleTypeReference());
  }

  @Override
  public boolean doesPendingImportExist(EntityTypeReference<? extends Rule> ruleType) {
    // an import of the type is pending while it runs, or while entries wait for a decision
    Query<RuleImportTask> query = createImportTasksQuery();
    query.compare(RuleExportImportTask.RULETYPE_PROP.get(), Relop.Equals, ruleType.get().getSubtypeTypeKey());
    for (RuleImportTask task : query.select()) {
      StatusType status = RuleExportImportTaskStatus.of(this, task).getStatus();
      if (status == StatusType.IN_PROGRESS
          || status == StatusType.READY) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- export

  @Override
  @Deprecated
  public RuleExportRequest createExportAllRequest() {
    return createExportAllRequest(_versionController.getRuleTypeReference());
  }

  @Override
  public RuleExportRequest createExportAllRequest(EntityTypeReference<? extends Rule> ruleType) {
    return createExportAllRequestFor(ruleType);
  }

  private <R extends Rule> RuleExportRequest createExportAllRequestFor(EntityTypeReference<R> ruleType) {
    Query<RuleVersion> headVersions = new AllQueryFactory<>(ruleType).createVersionQuery(rule -> {});
    return new RuleExportUsingQueryRequest<>(this, headVersions, ruleType);
  }

  @Override
  @Deprecated
  public RuleExportRequest createExportRequest(Query<RuleVersion> heads) {
    return createExportRequest(_versionController.getRuleTypeReference(), heads);
  }

  @Override
  public RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleType, Query<RuleVersion> heads) {
    return new RuleExportUsingQueryRequest<>(this, heads, ruleType);
  }

  @Override
  @Deprecated
  public RuleExportRequest createExportRequest(List<RuleVersion> versions) {
    return createExportRequest(_versionController.getRuleTypeReference(), versions);
  }

  @Override
  public RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleType, List<RuleVersion> versions) {
    return new RuleExportUsingListRequest<>(this, ruleType, versions);
  }

  @Override
  public Map<String, String> fetchRuleMetadataForExport(RuleExportTask task) {
    Map<String, String> versionIdByRuleId = new LinkedHashMap<>();
    Query<RuleExportTaskEntry> entries = createExportTaskEntriesQuery(task);
    for (RuleExportTaskEntry entry : entries.select().orderBy(RuleExportTaskEntry.ID_PROP.get())) {
      RuleVersion version = entry.getRuleVersion();
      versionIdByRuleId.put(version.getGlobalRuleID(), version.getGlobalVersionID());
    }
    return versionIdByRuleId;
  }

  @Override
  public void ruleExported() {
    BizRulesLoggerCategory.BIZRULES_EXPORT.trace("Rules exported: {}", _rulesExported.incrementAndGet());
  }

  @Override
  public void sendExportedRulesToWebClient(RuleExportTask task) throws IOException {
    WebController.getInstance().getRequest().sendFile(new WebFile(task.getTargetName(), task.getData().getBytes()));
  }

  @Override
  public void requestExportImportTaskTermination(RuleExportImportTask exportImportTask) {
    Transaction.runWithNewBundle(bundle -> {
      RuleExportImportTask task = (RuleExportImportTask) bundle.loadBean(exportImportTask.getID());
      task.setTerminationRequested(PLDependencies.getSystemClock().getDateTime());
    });
  }

  // ---------------------------------------------------------------- import start

  @Override
  public String getRulesFileExtension() {
    return RuleFileFormatSupport.FILE_EXTENSION;
  }

  @Override
  public RuleImportTask startRulesImportFromStream(String fileName, InputStream stream) throws IOException {
    RuleImportTaskStarter starter = createImportTaskStarter(fileName, stream);
    return RulePermission.IMPORT.withAnyPermissionCheck(_versionController, starter::startBatchProcess);
  }

  @Override
  public RuleImportTask startSynchronousRulesImportFromStream(String fileName, InputStream stream) throws IOException {
    RuleImportTaskStarter starter = createImportTaskStarter(fileName, stream);
    return RulePermission.IMPORT.withAnyPermissionCheck(_versionController, starter::startSynchronousOperation);
  }

  @Override
  public RuleImportTask startRulesImportFromWebFile(WebFile file) throws IOException {
    try (InputStream stream = file.getInputStream()) {
      return startRulesImportFromStream(file.getName(), stream);
    }
  }

  private RuleImportTaskStarter createImportTaskStarter(String fileName, InputStream stream) throws IOException {
    // the task carries the controller's rule type until the import publishes the type of what it imported
    typekey.Rule ruleType = typekey.Rule.class.cast(_versionController.getRuleType().getSubtypeTypeKey());
    return new RuleImportTaskStarter(fileName, stream.readAllBytes(), ruleType);
  }

  // ---------------------------------------------------------------- import analysis

  @Override
  public Collection<LocalRuleMetadata> fetchRuleMetadata(Set<String> ruleIds) {
    if (ruleIds.isEmpty()) {
      return Collections.emptyList();
    }
    Map<String, List<String>> tagIdsByRuleId = new HashMap<>();
    for (DeployedRuleTag tag : _versionController.createDeployedRuleTagQuery(ruleIds, false).select()) {
      tagIdsByRuleId.computeIfAbsent(tag.getGlobalRuleID(), id -> new ArrayList<>()).add(tag.getPublicID());
    }
    List<LocalRuleMetadata> result = new ArrayList<>();
    Query<RuleHead> heads = Queries.createQuery(_versionController.getRuleHeadType());
    heads.compareIn(RuleHead.GLOBALRULEID_PROP.get(), ruleIds);
    for (RuleHead head : heads.select()) {
      RuleVersion headVersion = head.getHeadVersion();
      RuleImportTaskEntry inProgressEntry = head.getInProgressImportTaskEntry();
      result.add(new LocalRuleMetadata(
          head.getGlobalRuleID(),
          headVersion == null ? null : headVersion.getGlobalVersionID(),
          tagIdsByRuleId.getOrDefault(head.getGlobalRuleID(), Collections.emptyList()),
          headVersion == null ? null : headVersion.getID(),
          inProgressEntry == null ? null : inProgressEntry.getID()));
    }
    return result;
  }

  /**
   * Records what the import brought for one rule. The parameters are used in the order the importer passes them:
   * the rule ID, the local head version ID (null for a new rule), the key of the imported head version, the keys of
   * the versions both sides share at the top (best common ancestors), and whether new deployed rule tags came.
   */
  @Override
  public RuleImportTaskEntry createRuleImportTaskEntry(Bundle bundle, RuleImportTask importTask, String ruleId,
                                                       @Nullable String localHeadVersionId, Key importedHeadVersionKey,
                                                       Set<Key> baseVersionKeys, boolean hasNewDeployedRuleTags) {
    RuleImportTaskEntry entry = new RuleImportTaskEntry(bundle);
    entry.setTask(importTask);
    RuleVersion importedVersion = (RuleVersion) bundle.loadBean(importedHeadVersionKey);
    entry.setImportedVersion(importedVersion);

    RuleHead head = _versionController.loadHeadByRuleId(bundle, ruleId, false);
    if (head == null) {
      head = _versionController.createNewEmptyHead(bundle, ruleId);
    }
    RuleVersion existingVersion = localHeadVersionId == null ? null : head.getHeadVersion();
    entry.setExistingVersion(existingVersion);

    RuleImportStatus status;
    if (existingVersion == null) {
      status = RuleImportStatus.TC_NEW;
      entry.setNewHeadVersion(importedVersion);
    } else if (baseVersionKeys.contains(importedHeadVersionKey)) {
      // the imported head is already in the local history: only new deployments of it can come
      status = hasNewDeployedRuleTags ? RuleImportStatus.TC_DEPLOYED : RuleImportStatus.TC_NOACTION;
      entry.setNewHeadVersion(existingVersion);
    } else if (baseVersionKeys.size() == 1 && baseVersionKeys.contains(existingVersion.getID())) {
      // the local head is an ancestor of the imported head
      status = RuleImportStatus.TC_NOCONFLICT;
      entry.setNewHeadVersion(importedVersion);
    } else {
      status = RuleImportStatus.TC_CONFLICT;
    }
    entry.setStatus(status);
    if (!isFinal(status)) {
      head.setInProgressImportTaskEntry(entry);
    }
    BizRulesLoggerCategory.BIZRULES_IMPORT.debug("Rule {}: import entry {}", ruleId, status.getCode());
    return entry;
  }

  @Override
  public void ruleImported() {
    BizRulesLoggerCategory.BIZRULES_IMPORT.trace("Rules imported: {}", _rulesImported.incrementAndGet());
  }

  @Override
  public void checkThatNoDuplicatedDeployedRuleTags(String ruleName, String ruleId) {
    Set<String> seen = new HashSet<>();
    for (DeployedRuleTag tag : _versionController.createDeployedRuleTagQuery(Collections.singleton(ruleId), null).select()) {
      if (!seen.add(tag.getDeploymentId() + "\u0000" + tag.getVersionNumber())) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.Import.DuplicatedDeployedRuleTag",
            ruleName, tag.getDeploymentId(), tag.getVersionNumber()));
      }
    }
  }

  @Override
  public Set<String> getImportingDeploymentIds(RuleImportTask importTask) {
    List<String> ruleIds = new ArrayList<>();
    for (RuleImportTaskEntry entry : createImportTaskEntriesQuery(importTask)
        .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
        .select()) {
      ruleIds.add(entry.getImportedVersion().getGlobalRuleID());
    }
    Set<String> deploymentIds = new TreeSet<>();
    if (!ruleIds.isEmpty()) {
      for (DeployedRuleTag tag : _versionController.createDeployedRuleTagQuery(ruleIds, true).select()) {
        deploymentIds.add(tag.getDeploymentId());
      }
    }
    return deploymentIds;
  }

  // ---------------------------------------------------------------- import completion

  @Override
  public void completeImport(RuleImportTaskEntry importEntry) {
    RuleImportStatus status = importEntry.getStatus();
    if (isFinal(status)) {
      return;
    }
    String ruleId = importEntry.getImportedVersion().getGlobalRuleID();
    RuleVersion newHeadVersion = importEntry.getNewHeadVersion();
    if (newHeadVersion == null) {
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.UnresolvedConflict",
          importEntry.getImportedVersion().getRule().getName()));
    }
    Bundle bundle = importEntry.getBundle();
    RuleHead head = _versionController.loadHeadByRuleId(bundle, ruleId, false);
    head.setHeadVersion(newHeadVersion);
    head.setInProgressImportTaskEntry(null);
    importEntry.setStatus(getCompletedStatus(importEntry));
    // after the bundle is written, the rule's importing tags become regular ones and its audit records get stamped
    ImportCompletionTransactionCallback.getOrCreate(bundle, this).addGlobalRuleId(ruleId);
  }

  private static RuleImportStatus getCompletedStatus(RuleImportTaskEntry entry) {
    RuleImportStatus status = entry.getStatus();
    if (status == RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT) {
      return RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT;
    } else if (status == RuleImportStatus.TC_RESOLVEDCONFLICT && RuleImportSide.TC_EXISTING.equals(entry.getChosenSide())) {
      return RuleImportStatus.TC_EXISTINGCONFLICT;
    }
    // a new rule, a fast-forward, new deployments, or a conflict resolved with the importing side
    return RuleImportStatus.TC_IMPORTED;
  }

  @Override
  public void discardImport(RuleImportTaskEntry importEntry) {
    if (isFinal(importEntry.getStatus())) {
      return;
    }
    Bundle bundle = importEntry.getBundle();
    RuleHead head = _versionController.loadHeadByRuleId(bundle, importEntry.getImportedVersion().getGlobalRuleID(), false);
    discardResolution(importEntry);
    if (head != null) {
      head.setInProgressImportTaskEntry(null);
      if (head.getHeadVersion() == null) {
        // a new rule whose import is discarded keeps no head
        head.remove();
      }
    }
    importEntry.setStatus(RuleImportStatus.TC_DISCARDED);
  }

  @Override
  public void resolveImportConflict(RuleImportTaskEntry importEntry, RuleImportSide resolution, boolean unbranchExistingVersion) {
    Bundle bundle = importEntry.getBundle();
    RuleVersion existingVersion = importEntry.getExistingVersion();
    RuleVersion importedVersion = importEntry.getImportedVersion();
    RuleVersion chosenVersion = RuleImportSide.TC_IMPORTING.equals(resolution) ? importedVersion : existingVersion;
    discardResolution(importEntry);

    // the merge version: its audit-trail parent is the existing head, its other parent the imported head
    List<RuleVersion> replaced = Collections.singletonList(importedVersion);
    RuleVersion merged;
    if (unbranchExistingVersion || RuleStatus.TC_DRAFT.equals(chosenVersion.getStatus())) {
      merged = _versionController.createMergedDraft(bundle, existingVersion, replaced, chosenVersion.getRule());
    } else {
      _versionController.lockIfMutableDraft(existingVersion);
      merged = _versionController.createNewVersionRaw(bundle, null, replaced, existingVersion,
          chosenVersion.getStatus(), chosenVersion.getRule(), false);
    }
    importEntry.setChosenSide(resolution);
    importEntry.setNewHeadVersion(merged);
    importEntry.setStatus(unbranchExistingVersion ? RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT : RuleImportStatus.TC_RESOLVEDCONFLICT);
  }

  /** Removes the merge version an earlier resolution of the entry made. */
  private void discardResolution(RuleImportTaskEntry importEntry) {
    RuleImportStatus status = importEntry.getStatus();
    if (status == RuleImportStatus.TC_RESOLVEDCONFLICT || status == RuleImportStatus.TC_EDITEDRESOLVEDCONFLICT) {
      RuleVersion merged = importEntry.getNewHeadVersion();
      importEntry.setNewHeadVersion(null);
      if (merged != null) {
        _versionController.removeVersion(merged);
      }
    }
  }

  private static boolean isFinal(RuleImportStatus status) {
    return RuleImportStatus.TF_FINALSTATUS.getTypeKeys().contains(status);
  }
}
