/*
 * Imports business rules by running an ordered list of batch actions that share state through
 * fields of the importer. Remote rule metadata is read from the imported data, and local metadata
 * is fetched for the same rule IDs. Each rule is then imported either in full or as a delta
 * against the local version graph, each in its own bundle. The per-rule results are published onto
 * the import task in one transaction. Subclasses supply the format-specific reading and writing,
 * plus optional prepare and cleanup actions. Two verification flows reuse parts of this pipeline
 * to report datamodel or rule checksum differences through the callback instead of importing.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.exim.validation.RuleChecksum;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;
import com.elnovio.commons.util.MutableReference;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.exception.ConcurrentDataChangeException;
import com.elnovio.pl.system.exception.TransactionException;
import com.elnovio.pl.system.transaction.SystemServiceTransaction;
import com.elnovio.pl.system.transaction.TransactionManager;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.KeyableBean;
import entity.RuleImportAuditRecord;
import entity.RuleImportTask;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.bizrules.BizRulesLoggerCategory;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.util.ExceptionUtil;
import gw.pl.util.GWProperties;
import gw.transaction.Transaction;
import gw.util.Pair;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import typekey.Rule;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.elnovio.bizrules.system.internal.InternalMethods.asRuleExportImportTaskInternal;
import static com.elnovio.bizrules.system.internal.InternalMethods.asRuleInternal;
import static gw.bizrules.BizRulesLoggerCategory.BIZRULES_IMPORT;
import static java.util.Collections.singleton;

/**
 * Implements logic to import business rules to Elnovio application.
 *
 * @param <T> type of node data in the remote (imported) version graphs
 */
public abstract class RuleImporter<T> {

  /**
   * Property read by isVerifyRemoteDatamodelChecksumActionEnabled; when it is absent the check
   * defaults to enabled.
   */
  private static final String VERIFY_RULE_IMPORT_DATAMODEL_CHECKSUM_KEY = "VerifyRuleImportDataModelCheckSum";

  /**
   * Callback receiving import progress and results
   */
  protected final RuleImportCallback _importCallback;

  /**
   * Factory for rule version iterators used by export/import
   */
  protected final RuleVersionIterator.Factory _iteratorFactory = new RuleExportImportVersionIteratorFactory();

  /**
   * Local metadata of existing rules that are also imported
   */
  private Map<String, LocalRuleMetadata> _localRuleMetadata;

  /**
   * Rules metadata of rules to import
   */
  private Map<String, RuleMetadata> _remoteRuleMetadata;

  /**
   * Per-rule results of the import process, to be published
   */
  private List<SingleRuleImportInfo> _importResult = new ArrayList<>();

  /**
   * The callback is used throughout: it supplies the task key, the export/import controller,
   * termination checks, progress reporting and the verification results.
   */
  protected RuleImporter(RuleImportCallback importCallback) {
    _importCallback = importCallback;
  }

  /**
   * Provides ordered list of import actions.
   *
   * @return list of actions
   */
  public List<BatchProcessAction> getActions() {
    // The order matters because the actions share fields. LoadLocalRuleMetadataAction reads the
    // remote metadata keys, ImportRulesAction reads both metadata maps and fills _importResult,
    // and PublishImportAction then reads _importResult.
    ImmutableList.Builder<BatchProcessAction> actions = ImmutableList.builder();
    // The full import passes no input stream to the prepare action, unlike the two verification
    // flows, which receive the stream given by the caller.
    BatchProcessAction prepareAction = createPrepareAction(null);
    if (prepareAction != null) {
      actions.add(prepareAction);
    }
    // The property is evaluated when the action list is built, not when the action runs.
    if (isVerifyRemoteDatamodelChecksumActionEnabled()) {
      actions.add(new VerifyRemoteDatamodelChecksumAction());
    }
    actions
        .add(new LoadRemoteRuleMetadataAction())
        .add(new LoadLocalRuleMetadataAction())
        .add(new ImportRulesAction())
        .add(new PublishImportAction());
    BatchProcessAction cleanupAction = createCleanupAction();
    if (cleanupAction != null) {
      actions.add(cleanupAction);
    }
    return actions.build();
  }

  /**
   * Builds a check-only flow: after the optional prepare step it reports datamodel differences
   * through the callback's verified method, imports nothing and never throws on a mismatch.
   */
  public List<BatchProcessAction> getVerifyMetadataActions(InputStream input) {
    ImmutableList.Builder<BatchProcessAction> actions = ImmutableList.builder();
    BatchProcessAction prepareAction = createPrepareAction(input);
    if (prepareAction != null) {
      actions.add(prepareAction);
    }
    actions.add(new ReportRemoteDatamodelChecksumAction());
    BatchProcessAction cleanupAction = createCleanupAction();
    if (cleanupAction != null) {
      actions.add(cleanupAction);
    }
    return actions.build();
  }

  /**
   * Builds a rule-checksum check: both metadata maps must be loaded first, because the report
   * action computes local checksums only for rules listed in the local metadata.
   */
  public List<BatchProcessAction> getVerifyActions(InputStream input) {
    ImmutableList.Builder<BatchProcessAction> actions = ImmutableList.builder();
    BatchProcessAction prepareAction = createPrepareAction(input);
    if (prepareAction != null) {
      actions.add(prepareAction);
    }
    actions
        .add(new LoadRemoteRuleMetadataAction())
        .add(new LoadLocalRuleMetadataAction())
        .add(new ReportRemoteRulesChecksumAction());
    BatchProcessAction cleanupAction = createCleanupAction();
    if (cleanupAction != null) {
      actions.add(cleanupAction);
    }
    return actions.build();
  }

  /*
   * Datamodel verification is always on when deployment is enabled; otherwise it is on unless the
   * VerifyRuleImportDataModelCheckSum property is set to something other than true.
   */
  private boolean isVerifyRemoteDatamodelChecksumActionEnabled() {
    // The comparison ignores case, so "TRUE" keeps the check on, while "false", "yes" or an empty
    // value turns it off; that only matters when deployment is disabled.
    return BizRulesDependencies.getBizRulesVersionController().isDeploymentEnabled()
        || GWProperties.instance()
                       .getProperty(VERIFY_RULE_IMPORT_DATAMODEL_CHECKSUM_KEY,
                           Boolean.TRUE.toString())
                       .equalsIgnoreCase(Boolean.TRUE.toString());
  }

  /**
   * Implements import-type specific prepare action, run first.
   *
   * @return concrete prepare action or {@code null} if preparation is not necessary; default implementation
   * returns {@code null}.
   */
  protected BatchProcessAction createPrepareAction(InputStream input) {
    // Getters skip a null action, so subclasses that need no preparation add nothing to the list.
    return null;
  }

  /**
   * Implements import-type specific cleanup action, run last.
   *
   * @return concrete cleanup action or {@code null} if cleanup is not necessary; default implementation
   * returns {@code null}
   */
  protected BatchProcessAction createCleanupAction() {
    // As with the prepare action, null means the cleanup step is left out of every action list.
    return null;
  }

  /**
   * Load datamodel checksum of the imported data.
   *
   * @return datamodel entity -> checksum mapping of the imported data
   */
  protected abstract DatamodelChecksum loadDatamodelChecksum();

  /**
   * Load rules' checksums from the imported data.
   *
   * @return rule id -> checksum mapping of the imported data
   */
  protected abstract Collection<RuleChecksum> loadRuleChecksums();

  /**
   * Calculate a checksum for a given rule version graph
   *
   * @param graph rule version graph
   *
   * @return calculated checksum
   */
  protected abstract long getRuleChecksum (RuleVersionGraph<Key> graph);

  /**
   * Builds datamodel checksum representing local datamodel.
   *
   * @return datamodel entity -> checksum mapping for local datamodel
   */
  DatamodelChecksum getDatamodelChecksum() {
    // The instance returned here is the local side of the comparison in
    // VerifyRemoteDatamodelChecksumActionBase, matched against the remote one with equals and
    // getChecksums.
    return new DatamodelChecksum();
  }

  /**
   * Load rule metadata from the imported data.
   *
   * @return metadata of the rules to import
   */
  protected abstract Collection<RuleMetadata> loadRemoteRuleMetadata();

  /**
   * Load version graph for a given rule and head version from the imported data.
   *
   * @param ruleId rule ID
   * @param headVersionId head version ID
   * @return remote version graph of the rule
   */
  protected abstract RuleVersionGraph<T> loadRemoteVersionGraph(String ruleId, String headVersionId);

  /**
   * Performs first rule import -- imports all versions and sets the head version.
   *
   * @param importedRuleBundle bundle for use in this import
   * @param ruleId ID of rule to import
   * @param headVersionId ID of version to use as the head for the newly imported rule
   */
  protected abstract void importAll(Bundle importedRuleBundle, String ruleId, String headVersionId);

  /**
   * Performs delta rule import -- rules imported previously and now has new version.
   *
   * @param importedRuleBundle bundle to use for import
   * @param ruleId ID of rule to import
   * @param remoteVersionGraph version graph to import
   * @param bestCommonAncestorIds "best common ancestor" version IDs to look for in the version graph
   * @param newDeployedRuleTags IDs of new deployment tags for the import
   */
  protected abstract void importDelta(Bundle importedRuleBundle, String ruleId, RuleVersionGraph<T> remoteVersionGraph, Set<String> bestCommonAncestorIds, Set<String> newDeployedRuleTags);

  /**
   * Loads the rule import task of this import into the given bundle.
   *
   * @param importedRuleBundle import bundle
   * @return the rule import task
   */
  protected RuleImportTask loadRuleImportTask(Bundle importedRuleBundle) {
    // Loads the task by the key held by the callback into whatever bundle is passed;
    // PublishImportAction passes the publishing transaction's bundle so that the task changes are
    // committed with the results.
    return (RuleImportTask) importedRuleBundle.loadBean(_importCallback.getTaskKey());
  }

  /*
   * Compares the datamodel checksum of the imported data with the local one and passes any differences
   * to the handlers, then calls finish().
   */
  abstract class VerifyRemoteDatamodelChecksumActionBase implements BatchProcessAction {

    /**
     * Template shared by the datamodel verification actions: subclasses decide whether a
     * difference is logged and fails the action, or is collected and reported.
     */
    @Override
    public void act() {
      DatamodelChecksum remoteDatamodel = loadDatamodelChecksum();
      DatamodelChecksum localDatamodel = getDatamodelChecksum();

      // When the two checksums are equal, no handler and no finish call happen, so the reporting
      // subclasses then make no verified call at all.
      if (!remoteDatamodel.equals(localDatamodel)) {
        // Remote is the left map and local the right. Example: remote {A:1, B:2} and local {A:1,
        // B:3, C:4} give differing {B}, only-left {} and only-right {C}. An empty category calls
        // no handler.
        MapDifference<String, String> difference = Maps.difference(remoteDatamodel.getChecksums(), localDatamodel.getChecksums());
        if (!difference.entriesDiffering().isEmpty()) {
          handleChangedEntities(difference.entriesDiffering().keySet());
        }

        if (!difference.entriesOnlyOnLeft().isEmpty()) {
          handleLeftNewEntities(difference.entriesOnlyOnLeft().keySet());
        }

        if (!difference.entriesOnlyOnRight().isEmpty()) {
          handleRightNewEntities(difference.entriesOnlyOnRight().keySet());
        }
        // finish runs once, after every non-empty category has been handed to its handler.
        finish();
      }
    }

    protected abstract void handleLeftNewEntities(Set<String> entityKeys);

    protected abstract void handleChangedEntities(Set<String> entityKeys);

    protected abstract void handleRightNewEntities(Set<String> entityKeys);

    protected abstract void finish();

    /**
     * Logs the header once and then one line per key, shown as the entity's relative name rather
     * than the full key.
     */
    protected void logError(String message, Set<String> differenceSet) {
      BIZRULES_IMPORT.error(message);
      differenceSet.forEach(key -> {
        BIZRULES_IMPORT.error("* {}", DatamodelChecksum.extractEntityRelativeName(key));
      });
    }

    @Override
    public String getDescription() {
      return DisplayKey.get("BizRules.Import.Action.LoadRemoteDatamodelChecksum");
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return BizRuleProfilerTag.LOAD_REMOTE_DATAMODEL_CHECKSUM;
    }
  }

  /**
   * Strict variant used by the full import: every difference category is logged, and then the
   * action fails.
   */
  class VerifyRemoteDatamodelChecksumAction extends VerifyRemoteDatamodelChecksumActionBase {

    @Override
    protected void handleLeftNewEntities(Set<String> entityKeys) {
      logError("The following entities are new in the imported file:", entityKeys);
    }

    @Override
    protected void handleChangedEntities(Set<String> entityKeys) {
      logError("The following entities have changed:", entityKeys);
    }

    @Override
    protected void handleRightNewEntities(Set<String> entityKeys) {
      logError("The following entities do not exist in the imported file:", entityKeys);
    }

    @Override
    protected void finish() {
      // Throwing here, after all handlers have run, means every category of difference is logged
      // before the import stops with a user-visible error.
      throw new UserDisplayableException(DisplayKey.get("BizRules.Import.Action.LoadRemoteDatamodelChecksum.Fail"));
    }
  }

  /**
   * The sets start empty, so a category without differences is reported to verified as an empty
   * set rather than null.
   */
  abstract class ReportRemoteChecksumAction extends VerifyRemoteDatamodelChecksumActionBase {
    private Set<String> _changed = new HashSet<>();
    private Set<String> _left = new HashSet<>();
    private Set<String> _right = new HashSet<>();

    @Override
    protected void handleLeftNewEntities(Set<String> entityKeys) {
      _left = extractEntityNames(entityKeys);
    }

    @Override
    protected void handleChangedEntities(Set<String> entityKeys) {
      _changed = extractEntityNames(entityKeys);
    }

    @Override
    protected void handleRightNewEntities(Set<String> entityKeys) {
      _right = extractEntityNames(entityKeys);
    }

    @Override
    protected void finish() {
      // Argument order is changed, then only-in-imported, then only-local, matching the datamodel
      // difference categories.
      _importCallback.verified(_changed, _left, _right);
    }

    protected abstract Set<String> extractEntityNames(Set<String> entityKeys);
  }

  class ReportRemoteDatamodelChecksumAction extends ReportRemoteChecksumAction {

    @Override
    protected Set<String> extractEntityNames(Set<String> keys) {
      // Keys are reduced to relative entity names; because the result is a set, two keys with the
      // same relative name merge into one entry.
      return keys.stream().map(DatamodelChecksum::extractEntityRelativeName).collect(Collectors.toSet());
    }
  }

  /**
   * Overrides act to compare per-rule checksums instead of datamodel checksums, reusing the
   * handler and reporting logic of ReportRemoteChecksumAction.
   */
  class ReportRemoteRulesChecksumAction extends ReportRemoteChecksumAction {

    @Override
    public void act() {
      Collection<RuleChecksum> remoteChecksums = loadRuleChecksums();
      Collection<RuleChecksum> localChecksums = getLocalRulesChecksums();
      // On inequality, both sides are turned into maps keyed by rule ID, so the difference below
      // does not depend on element order.
      if (!remoteChecksums.equals(localChecksums)) {
        // Collectors.toMap throws IllegalStateException if the same rule ID appears twice in
        // either collection.
        Map<String, Long> remoteChecksumsMap = remoteChecksums.stream().collect(Collectors.toMap(RuleChecksum::getRuleID, RuleChecksum::getChecksum));
        Map<String, Long> localChecksumsMap = localChecksums.stream().collect(Collectors.toMap(RuleChecksum::getRuleID, RuleChecksum::getChecksum));
        // Categories are by rule ID. A remote rule with no local checksum lands only on the left,
        // and a rule whose checksums differ lands in entriesDiffering.
        MapDifference<String, Long> difference = Maps.difference(remoteChecksumsMap, localChecksumsMap);
        if (!difference.entriesDiffering().isEmpty()) {
          handleChangedEntities(difference.entriesDiffering().keySet());
        }

        if (!difference.entriesOnlyOnLeft().isEmpty()) {
          handleLeftNewEntities(difference.entriesOnlyOnLeft().keySet());
        }

        if (!difference.entriesOnlyOnRight().isEmpty()) {
          handleRightNewEntities(difference.entriesOnlyOnRight().keySet());
        }
        finish();
      }
    }

    // Calculates checksums of the local rules that also exist in the imported data
    private Collection<RuleChecksum> getLocalRulesChecksums() {
      // Each rule gets its own new bundle and profiler frame. The graph is built with the local
      // head version and hashed by the subclass's getRuleChecksum.
      BizRulesLoggerCategory.BIZRULES_VALIDATION.info("Generating {} rules checksums.", _localRuleMetadata.size());
      BizRulesExportImportControllerInternal controller = _importCallback.getExportImportController();
      List<RuleChecksum> _localChecksums = new ArrayList<>();

      for (Map.Entry<String, LocalRuleMetadata> entry : _localRuleMetadata.entrySet()) {
        final String ruleId = entry.getKey();
        final String versionId = entry.getValue().getHeadVersionID();
        BizRulesLoggerCategory.BIZRULES_VALIDATION.trace("Creating checksum for {} rule, lastVersionId: {}", ruleId, versionId);
        try (ProfilerFrame frame = Profiler.push(BizRuleProfilerTag.CALCULATE_RULES_CHECKSUM)) {
          Transaction.runWithNewBundle(bundle -> {
            // The graph is cut at the local head version ID from the metadata, so the checksum
            // covers the history up to that head.
            RuleVersionGraph<Key> graph = controller.getVersionController().fetchVersionGraph(ruleId, Optional.of(bundle)).withHead(versionId).build();
            _localChecksums.add(new RuleChecksum(ruleId, getRuleChecksum(graph)));
          });
        }
      }
      return _localChecksums;
    }

    @Override
    protected Set<String> extractEntityNames(Set<String> keys) {
      // Rule checksum differences are reported by rule ID, unchanged.
      return keys;
    }
  }

  /**
   * In this step all remote (i.e. from the imported file) metadata is extracted  to {@link RuleMetadata}
   */
  private class LoadRemoteRuleMetadataAction implements BatchProcessAction {
    @Override
    public void act() {
      // Maps.uniqueIndex throws IllegalArgumentException on duplicate rule IDs and
      // NullPointerException on a null ID. The resulting immutable map keeps the input order,
      // which later sets the order in which rules are processed.
      _remoteRuleMetadata = Maps.uniqueIndex(loadRemoteRuleMetadata(), RuleMetadata::getRuleID);
      BIZRULES_IMPORT.info("Metadata was loaded for {} imported rules.", _remoteRuleMetadata.size());
    }

    @Override
    public String getDescription() {
      return DisplayKey.get("BizRules.Import.Action.LoadRemoteRuleMetadata");
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return BizRuleProfilerTag.LOAD_REMOTE_RULE_METADATA;
    }
  }

  /**
   * Load local metadata for the rules with IDs which were also imported. If a rule with the certain ID does not exist
   * locally, no metadata for that rule ID will be loaded.
   */
  private class LoadLocalRuleMetadataAction implements BatchProcessAction {
    @Override
    public void act() {
      // Only rule IDs present in the imported data are requested. A rule missing locally has no
      // entry, so later lookups return null and the rule is treated as new.
      _localRuleMetadata = Maps.uniqueIndex(
          _importCallback.getExportImportController().fetchRuleMetadata(_remoteRuleMetadata.keySet()),
          RuleMetadata::getRuleID
      );
      // The logged count is the number of imported rules that already exist locally, not the
      // total.
      BIZRULES_IMPORT.info("Metadata was loaded for {} existed rules.", _localRuleMetadata.size());
    }

    @Override
    public String getDescription() {
      return DisplayKey.get("BizRules.Import.Action.LoadLocalRuleMetadata");
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return BizRuleProfilerTag.LOAD_LOCAL_RULE_METADATA;
    }
  }

  /**
   * Runs in two passes. The first cheaply skips rules whose local state already covers the remote
   * metadata; the second imports the rest, with the expected operation count set so progress
   * reaches completion.
   */
  private class ImportRulesAction extends MultiOperationBatchProcessAction {
    public ImportRulesAction() {
      super(RuleImporter.this._importCallback);
    }

    @Override
    public void act() {
      List<Pair<LocalRuleMetadata, RuleMetadata>> localAndRemoteMetadata = new ArrayList<>();

      for (RuleMetadata remoteMetadata : _remoteRuleMetadata.values()) {
        // Stop early if termination was requested
        _importCallback.failIfTerminateRequested();

        LocalRuleMetadata localMetadata = _localRuleMetadata.get(remoteMetadata.getRuleID());
        // When this is true, localMetadata is non-null, because the check starts with a null test,
        // so getHeadVersionKey can be called safely.
        if (isNothingToImport(localMetadata, remoteMetadata)) {
          _importResult.add(SingleRuleImportInfo.nothingToImport(localMetadata, localMetadata.getHeadVersionKey()));
        }
        else {
          localAndRemoteMetadata.add(new Pair<>(localMetadata, remoteMetadata));
        }
      }

      BIZRULES_IMPORT.info("{} rules require additional processing.", localAndRemoteMetadata.size());
      // Only rules that need processing are counted, so skipped rules do not leave progress
      // incomplete.
      setOperationsExpected(localAndRemoteMetadata.size());

      for (Pair<LocalRuleMetadata, RuleMetadata> pair : localAndRemoteMetadata) {
        _importCallback.failIfTerminateRequested();
        LocalRuleMetadata localMetadata = pair.getFirst();
        RuleMetadata remoteMetadata = pair.getSecond();
        try (ProfilerFrame frame = Profiler.push(BizRuleProfilerTag.IMPORT_ONE_RULE)) {
          // An exception from processRule leaves the loop, so later rules are not processed;
          // results already appended stay in _importResult.
          _importResult.add(processRule(localMetadata, remoteMetadata));
        }
        incrementOperationsCompleted();
        _importCallback.ruleImported();
      }
    }

    private boolean isNothingToImport(@Nullable RuleMetadata localMetadata, RuleMetadata remoteMetadata) {
      // A rule is skipped only if it exists locally, has the same head version ID and already
      // holds every remote deployed tag. Example: local head v5 with tags {t1, t2} and remote head
      // v5 with {t1} is skipped, while a remote {t3} is processed.
      return localMetadata != null &&
          Objects.equals(localMetadata.getHeadVersionID(), remoteMetadata.getHeadVersionID()) &&
          localMetadata.getDeployedRuleTagIds().containsAll(remoteMetadata.getDeployedRuleTagIds());
    }

    @Override
    protected String getActionDescription() {
      return DisplayKey.get("BizRules.Import.Action.ImportRules");
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return BizRuleProfilerTag.IMPORT_RULES;
    }

    /**
     * Imports rule specified by the {@code remoteRuleMetadata}, importing only the delta against the local
     * rule when {@code localRuleMetadata} is given and has a head version.
     */
    private SingleRuleImportInfo processRule(@Nullable LocalRuleMetadata localRuleMetadata, RuleMetadata remoteRuleMetadata) {
      // Picks one of three outcomes: a full import for a rule unknown locally, a nothing-to-import
      // result when the remote history is already contained, or a delta import above the best
      // common ancestors.
      String ruleId = remoteRuleMetadata.getRuleID();
      BIZRULES_IMPORT.trace("Processing rule {}.", ruleId);
      // A local rule without a head version is handled like a new rule: everything is imported and
      // there are no ancestors to exclude from auditing.
      if (localRuleMetadata == null || localRuleMetadata.getHeadVersionID() == null) {
        // no rule or no rule versions --> import all
        BIZRULES_IMPORT.trace("Rule {}: new rule, head: {}.", ruleId, remoteRuleMetadata.getHeadVersionID());
        Pair<Key, Rule> importedVersionKeyAndType = importInNewBundle(localRuleMetadata, remoteRuleMetadata, Collections.emptySet(),
            importedBundle -> importAll(importedBundle, ruleId, remoteRuleMetadata.getHeadVersionID()));
        // Without a local rule, every remote deployed tag is new, so the flag is simply whether
        // the remote metadata lists any tags.
        return SingleRuleImportInfo.newRule(ruleId, importedVersionKeyAndType.getSecond(), importedVersionKeyAndType.getFirst(),
            !remoteRuleMetadata.getDeployedRuleTagIds().isEmpty());
      }

      BIZRULES_IMPORT.trace("Rule {}: loading local version graph, head: {}.", ruleId, localRuleMetadata.getHeadVersionID());
      // The local graph is fetched without a bundle and cut at the local head, so local versions
      // after that head do not take part in the ancestor search.
      RuleVersionGraph<Key> localVersionGraph = _importCallback.getExportImportController().getVersionController()
          .fetchVersionGraph(ruleId, Optional.empty())
          .withHead(localRuleMetadata.getHeadVersionID())
          .build();

      BIZRULES_IMPORT.trace("Rule {}: loading remote version graph, head: {}.", ruleId, remoteRuleMetadata.getHeadVersionID());
      RuleVersionGraph<T> remoteVersionGraph = loadRemoteVersionGraph(ruleId, remoteRuleMetadata.getHeadVersionID());
      // immutableCopy is needed because Sets.difference returns a live view of both sets; the copy
      // stays fixed while it is passed into the import lambda.
      Set<String> newDeployedRuleTags = Sets.difference(remoteRuleMetadata.getDeployedRuleTagIds(), localRuleMetadata.getDeployedRuleTagIds()).immutableCopy();
      BIZRULES_IMPORT.trace("Rule {}: new deployed rule tags: {}.", ruleId, newDeployedRuleTags);

      // The returned nodes carry local Keys as data, which later serve as base versions and as
      // stop points for the audit walk.
      Set<RuleVersionNode<Key>> bestCommonAncestors = localVersionGraph.findBestCommonAncestorsWith(remoteVersionGraph);
      BIZRULES_IMPORT.trace("Rule {}: best common ancestors: {}.", ruleId, bestCommonAncestors);
      // No common ancestor means the two histories share no version, so the rule cannot be merged
      // and the import fails with both head IDs in the message.
      if (bestCommonAncestors.isEmpty()) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.Import.CommonAncestorNotFound", localRuleMetadata.getHeadVersionID(),
            remoteRuleMetadata.getHeadVersionID()));
      }

      // With no new tags and a single best common ancestor equal to the remote head, the remote
      // head is already part of the local history. Example: local v1→v2→v3 with remote head v2
      // gives ancestor v2, and nothing is imported.
      if (newDeployedRuleTags.isEmpty() && bestCommonAncestors.size() == 1) {
        RuleVersionNode<Key> singleCommonAncestors = getOnlyElement(bestCommonAncestors);
        if (singleCommonAncestors.getId().equals(remoteRuleMetadata.getHeadVersionID())) {
          BIZRULES_IMPORT.trace("Rule {}: nothing to import.", ruleId);
          return SingleRuleImportInfo.nothingToImport(localRuleMetadata, singleCommonAncestors.getData());
        }
      }

      // IDs go to the subclass's importDelta, which works with the remote graph; Keys go to the
      // audit walk and the result, which work with local entities.
      Set<String> bestCommonAncestorIds = new HashSet<>();
      Set<Key> bestCommonAncestorKeys = new HashSet<>();
      for (RuleVersionNode<Key> node : bestCommonAncestors) {
        bestCommonAncestorIds.add(node.getId());
        bestCommonAncestorKeys.add(node.getData());
      }

      BIZRULES_IMPORT.trace("Rule {}: importing new versions and/or deployed rule tags.", ruleId);
      Pair<Key, Rule> importedVersionKeyAndType = importInNewBundle(localRuleMetadata, remoteRuleMetadata,
          bestCommonAncestorKeys,
          importedBundle -> importDelta(importedBundle, ruleId, remoteVersionGraph,
              bestCommonAncestorIds, newDeployedRuleTags));
      // A delta result records the local head before import, the best common ancestors as base
      // versions and the newly imported head.
      return new SingleRuleImportInfo(ruleId, importedVersionKeyAndType.getSecond(), localRuleMetadata.getHeadVersionID(),
          bestCommonAncestorKeys, importedVersionKeyAndType.getFirst(), !newDeployedRuleTags.isEmpty());
    }

    /**
     * Deletes stale audit records and tags first, then runs the import block in a fresh bundle.
     * Inside that bundle it locates the imported head, checks its rule type, records audit data,
     * flags new tags and marks new rules. Once the bundle has run, it checks for duplicated
     * deployed tags and returns the head's key and rule subtype.
     */
    private Pair<Key, Rule> importInNewBundle(
        @Nullable LocalRuleMetadata localRuleMetadata,
        RuleMetadata remoteRuleMetadata,
        Set<Key> bestCommonAncestorKeys,
        Transaction.BlockRunnable block) {

      String ruleId = remoteRuleMetadata.getRuleID();
      BizRulesExportImportControllerInternal exportImportController = _importCallback.getExportImportController();

      final String importedVersionId = remoteRuleMetadata.getHeadVersionID();
      // The cleanup runs in a separate bundle from the import, before the import bundle is opened.
      beforeImport(ruleId, localRuleMetadata);
      // The lambda cannot assign a local variable, so the head version and its subtype are handed
      // out through this reference.
      MutableReference<Pair<RuleVersion, Rule>> importedVersionRef = new MutableReference<>();

      Transaction.runWithNewBundle(importedBundle -> {
        block.run(importedBundle);

        // The head is looked up by the remote head version ID; if the block did not create it and
        // it is not in the database, findRuleVersion throws IllegalArgumentException.
        RuleVersion foundHeadVersion = findRuleVersion(importedBundle, importedVersionId);
        exportImportController.getVersionController().checkThatRuleTypeSupported(foundHeadVersion.getRule().getIntrinsicType());
        importedVersionRef.set(new Pair<>(foundHeadVersion, foundHeadVersion.getRule().getSubtype()));

        // Audit records for versions are created before tag processing; both add records in the
        // same bundle, so they are written together with the imported data.
        postProcessImportedVersions(foundHeadVersion, bestCommonAncestorKeys);
        postProcessNewDeployedRuleTags(importedBundle);
        postProcessRules(importedBundle);
      });

      // Read after the bundle lambda returns; getID gives the Key that the result stores as the
      // imported head.
      RuleVersion importedVersion = importedVersionRef.get().getFirst();
      // Runs after the import bundle, once the imported tags have been added to the rule.
      exportImportController.checkThatNoDuplicatedDeployedRuleTags(importedVersion.getRule().getName(), ruleId);
      return new Pair<>(importedVersion.getID(), importedVersionRef.get().getSecond());
    }

    private void beforeImport(String ruleId, @Nullable LocalRuleMetadata localRuleMetadata) {
      if (localRuleMetadata != null) {
        // Called on the existing rule before anything is deleted or imported.
        localRuleMetadata.makeSureUnlocked();
      }
      // Before importing, delete the rule's unpublished import audit records (no import time)
      // and the deployed rule tags selected by the query below.
      Transaction.runWithNewBundle(important -> {
        IQueryBeanResult<RuleImportAuditRecord> auditRecords = Queries.createQuery(RuleImportAuditRecord.TYPE.get())
            .compare(RuleImportAuditRecord.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId)
            .compare(RuleImportAuditRecord.IMPORTTIME_PROP.get(), Relop.Equals, null)
            .select();

        for (RuleImportAuditRecord record : auditRecords) {
          important.delete(record);
        }

        BizRulesVersionControllerInternal versionController = _importCallback.getExportImportController().getVersionController();
        // The deletion covers the tags returned for this single rule ID by the version
        // controller's query.
        IQueryBeanResult<DeployedRuleTag> deployedRuleTags = versionController.createDeployedRuleTagQuery(singleton(ruleId), true).select();
        for (DeployedRuleTag deployedRuleTag: deployedRuleTags) {
          important.delete(deployedRuleTag);
        }
      });
    }

    /**
     * Versions created by the import block exist only in the bundle, so they are found by the
     * scan. Older versions are loaded by public ID and added to the bundle so that later changes
     * through them belong to it.
     */
    private RuleVersion findRuleVersion(Bundle importedBundle, String publicId) {
      // first try to find a bean in the bundle - this is fast
      for (KeyableBean bean : importedBundle.getBeansByRootType(RuleVersion.TYPE.get())) {
        RuleVersion version = (RuleVersion) bean;
        if (version.getGlobalVersionID().equals(publicId)) {
          return version;
        }
      }
      // now find in DB and add to the current bundle
      RuleVersion version = (RuleVersion) Queries.findByPublicId(RuleVersion.class, publicId);
      if (version != null) {
        return (RuleVersion) importedBundle.add(version);
      }
      throw new IllegalArgumentException("Rule-version not found: " + publicId);
    }

    /**
     * Only tags that are new in the bundle, meaning those created by the import block, are
     * validated, flagged as importing and given audit records; existing tags are left as they are.
     */
    private void postProcessNewDeployedRuleTags(Bundle tagBundle) {
      Optional<String> currentSystemId = _importCallback.getExportImportController().getVersionController().getDeploymentId();
      tagBundle.getBeansByRootType(DeployedRuleTag.TYPE.get())
          .stream()
          .filter(KeyableBean::isNew)
          .map(DeployedRuleTag.class::cast)
          .forEach(tag -> {
            validateImportingDeployedRuleTag(tag, currentSystemId);
            tag.setImporting(true);
            addImportAuditRecord(tag);
          });
    }

    /**
     * Creates an import audit record for each imported version (except for the best common ancestors).
     */
    private void postProcessImportedVersions(RuleVersion importedHeadVersion, Set<Key> bestCommonAncestorKeys) {
      // Walk the parents breadth-first from the imported head, stopping at the best common ancestors
      // and at versions already visited.
      Set<Key> visitedKeys = new HashSet<>();
      // Breadth-first over parents. Example: head v4 with parent v3 and v3 with parent v2 (an
      // ancestor) gives records for v4 and v3 only. In a merge diamond, a version reached twice is
      // recorded once thanks to visitedKeys.
      Queue<RuleVersion> queue = new ArrayDeque<>();
      queue.add(importedHeadVersion);

      while (!queue.isEmpty()) {
        RuleVersion curVersion = queue.poll();
        Key curId = curVersion.getID();

        // The parents of a best common ancestor are never queued, so local history below the
        // ancestors is not walked.
        if (!visitedKeys.contains(curId) && !bestCommonAncestorKeys.contains(curId)) {
          addImportAuditRecord(curVersion);
          visitedKeys.add(curId);
          queue.addAll(curVersion.getParents());
        }
      }
    }

    /**
     * New Rule entities from this import are marked so they are not validated when the bundle
     * commits.
     */
    private void postProcessRules(Bundle tagBundle) {
      tagBundle.getBeansByRootType(entity.Rule.TYPE.get())
          .stream()
          .filter(KeyableBean::isNew)
          .forEach(rule -> asRuleInternal((entity.Rule) rule).doNotValidateOnCommit());
    }

    /**
     * When the current system has no deployment ID, every tag passes; otherwise a tag carrying the
     * same ID stops the import with a message naming the rule.
     */
    private void validateImportingDeployedRuleTag(DeployedRuleTag tag, Optional<String> currentSystemId) {
      // Deny importing if deployments have the same id
      if (currentSystemId.isPresent() && currentSystemId.get().equals(tag.getDeploymentId())) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.Import.DuplicatedDeploymentId",
            tag.getRuleVersion().getRule().getName(), tag.getDeploymentId()));
      }
    }

    /**
     * A tag that already has a record gets that record reset to unpublished instead of a second
     * record; a new record is created in the tag's own bundle.
     */
    private void addImportAuditRecord(DeployedRuleTag deploymentTag) {
      RuleImportAuditRecord record = deploymentTag.getImportRecord();
      if (record == null) {
        record = new RuleImportAuditRecord(deploymentTag.getBundle());
        record.setGlobalRuleID(deploymentTag.getGlobalRuleID());

        record.setDeploymentTag(deploymentTag);
      }
      else {
        resetImportAuditRecord(record);
      }
    }

    /**
     * Same rule as the tag variant: each version keeps at most one record, reused and reset when
     * present.
     */
    private void addImportAuditRecord(RuleVersion ruleVersion) {
      RuleImportAuditRecord record = ruleVersion.getImportRecord();
      if (record == null) {
        record = new RuleImportAuditRecord(ruleVersion.getBundle());
        record.setGlobalRuleID(ruleVersion.getGlobalRuleID());

        record.setRuleVersion(ruleVersion);
      }
      else {
        resetImportAuditRecord(record);
      }
    }

    /**
     * A null import time is what marks a record as unpublished, which is the condition
     * beforeImport uses to delete such records on a later import.
     */
    private void resetImportAuditRecord(RuleImportAuditRecord record) {
      record.setImportTime(null);
      record.setImportUserName(null);
    }
  }

  /**
   * With 10 attempts and a 10-second wait, a publish can retry 9 times and wait about 90 seconds
   * in total before failing.
   */
  private static final int CDC_MAX_ATTEMPT = 10;

  private static final int CDC_WAIT_PERIOD_SEC = 10;

  private class PublishImportAction implements BatchProcessAction {
    @Override
    public void act() {
      // Each attempt reruns the whole publish transaction. Only a ConcurrentDataChangeException in
      // the cause chain is retried, and only while attempt < 10; a tenth failure, or any other
      // TransactionException, is wrapped in RuntimeException.
      int attempt = 0;
      while (true) {
        try {
          attempt++;
          publishImportInTxn();
          break;
        }
        catch(TransactionException e) {
          if (attempt < CDC_MAX_ATTEMPT && isConcurrentDataChangeException(e)) {
            BIZRULES_IMPORT.warn("ConcurrentDataChangeException happens during publishing import result. Attempt: {}", attempt, e);
            try {
              TimeUnit.SECONDS.sleep(CDC_WAIT_PERIOD_SEC);
            } catch (InterruptedException ie) {
              e.addSuppressed(ie);
              Thread.currentThread().interrupt();
            }
          }
          else {
            throw new RuntimeException(e);
          }
        }
      }
    }

    @Override
    public String getDescription() {
      return DisplayKey.get("BizRules.Import.Action.PublishImport");
    }

    @Override
    public ProfilerTag getProfilerTag() {
      return BizRuleProfilerTag.PUBLISH_IMPORT;
    }

    /**
     * Inside one transaction, it loads the task into the session bundle, checks for termination,
     * publishes every per-rule result and then stamps the task with the common rule type and the
     * completion time.
     */
    private void publishImportInTxn() throws TransactionException {
      BIZRULES_IMPORT.info("Publishing import result for {} rules", _importResult.size());

      TransactionManager txnManager = ServerDependencies.getTransactionManager();
      txnManager.execute(new SystemServiceTransaction(() -> {
        Bundle bundle = txnManager.getSession().getBundle();
        RuleImportTask ruleImportTask = loadRuleImportTask(bundle);
        // Fail if termination was requested before publishing the results.
        _importCallback.failIfTerminateRequested(ruleImportTask);

        BizRulesExportImportControllerInternal controller = _importCallback.getExportImportController();

        Rule importTaskSubtypeTypeKey = null;
        // All results must share one rule subtype. Example: results of types X then Y throw
        // IllegalStateException on the second. With no results at all, the task's rule type is set
        // to null.
        for (SingleRuleImportInfo importInfo : _importResult) {
          Rule importedSubtypeTypekey = importInfo.getImportedSubtypeTypekey();
          if (importTaskSubtypeTypeKey == null) {
            importTaskSubtypeTypeKey = importedSubtypeTypekey;
          }
          else if (!importTaskSubtypeTypeKey.equals(importedSubtypeTypekey)) {
            throw new IllegalStateException("Imported rules have different rule types: "
                + importTaskSubtypeTypeKey + " and " + importedSubtypeTypekey);
          }

          importInfo.publish(controller, bundle, ruleImportTask);
        }

        asRuleExportImportTaskInternal(ruleImportTask).setRuleType(importTaskSubtypeTypeKey);
        ruleImportTask.setBatchProcessCompleted(PLDependencies.getSystemClock().getDateTime());
      }));
    }

    private boolean isConcurrentDataChangeException(Throwable t) {
      // Looks through the whole cause chain, since the transaction layer may wrap the
      // concurrent-change exception.
      return ExceptionUtil.findExceptionOfTypeInCausalityChain(ConcurrentDataChangeException.class, t) != null;
    }
  }

  /**
   * Immutable outcome for one rule. Skipped rules keep the existing version as both base and head,
   * new rules have no local head and no base versions, and delta imports keep the best common
   * ancestors as base.
   */
  private static class SingleRuleImportInfo {
    private final String _ruleId;
    private final Rule _ruleSubtypeTypekey;
    private final String _localHeadVersionId;
    private final Set<Key> _baseVersionKeys;
    private final Key _importedHeadVersionKey;
    private final boolean _newDeployedRuleTags;

    public SingleRuleImportInfo(String ruleId, Rule ruleSubtypeTypekey, @Nullable String localHeadVersionId, Set<Key> baseVersionKeys, Key importedHeadVersionKey, boolean newDeployedRuleTags) {
      _ruleId = ruleId;
      _ruleSubtypeTypekey = ruleSubtypeTypekey;
      _localHeadVersionId = localHeadVersionId;
      _baseVersionKeys = baseVersionKeys;
      _importedHeadVersionKey = importedHeadVersionKey;
      _newDeployedRuleTags = newDeployedRuleTags;
    }

    /**
     * The subtype is read from the rule that owns the local head version, which is looked up in
     * the database by its public ID.
     */
    public static SingleRuleImportInfo nothingToImport(RuleMetadata localMetadata, Key existingVersionKey) {
      Preconditions.checkNotNull(localMetadata);
      Preconditions.checkNotNull(localMetadata.getHeadVersionID());
      Preconditions.checkNotNull(existingVersionKey);

      entity.Rule rule = ((RuleVersion)Queries.findByPublicId(RuleVersion.class, localMetadata.getHeadVersionID())).getRule();
      return new SingleRuleImportInfo(localMetadata.getRuleID(), rule.getSubtype(), localMetadata.getHeadVersionID(),
          Collections.singleton(existingVersionKey), existingVersionKey, false);
    }

    public static SingleRuleImportInfo newRule(String ruleId, Rule ruleSubtypeTypekey, Key importedHeadVersionKey, boolean newDeployedRuleTags) {
      Preconditions.checkNotNull(ruleId);
      Preconditions.checkNotNull(importedHeadVersionKey);
      // A null local head and an empty base set are what mark the rule as newly created by this
      // import.
      return new SingleRuleImportInfo(ruleId, ruleSubtypeTypekey, null, Collections.emptySet(), importedHeadVersionKey, newDeployedRuleTags);
    }

    public void publish(BizRulesExportImportControllerInternal controller, Bundle bundle, RuleImportTask task) {
      // Every field is passed to the controller, which creates the task entry inside the
      // publishing transaction's bundle.
      controller.createRuleImportTaskEntry(bundle, task, _ruleId, _localHeadVersionId, _importedHeadVersionKey, _baseVersionKeys, _newDeployedRuleTags);
    }

    public Rule getImportedSubtypeTypekey() {
      return _ruleSubtypeTypekey;
    }
  }


}
