/*
 * Builds and starts a rule export task for one rule subtype, either as a batch process or
 * synchronously, and fills that task with entry rows. startExport hands a fresh ExportTaskStarter
 * to the chosen start method. In its afterCreated hook the starter collects the global rule IDs of
 * excluded drafts and lets the subclass insert entries for everything else. It then inserts the
 * last deployed version in place of each draft that has exactly one, and rejects the task if any
 * entry still points to a draft. buildExclusions works out those replacements with one
 * deployed-tag query for all drafts.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.query.BulkInsertBuilder;
import com.elnovio.pl.system.database.query.DeleteBuilder;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleVersion;

import gw.api.database.IQueryResult;
import gw.api.database.QueryRow;
import gw.api.database.QuerySelectColumns;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import typekey.RuleStatus;

abstract class AbstractRuleExportRequest<R extends Rule> implements RuleExportRequest {
  protected final BizRulesExportImportControllerInternal _controller;
  protected final EntityTypeReference<R> _ruleSubtypeTypeReference;

  public AbstractRuleExportRequest(BizRulesExportImportControllerInternal controller, EntityTypeReference<R> ruleSubtypeTypeReference) {
    _controller = controller;
    _ruleSubtypeTypeReference = ruleSubtypeTypeReference;
  }

  @Override
  public RuleExportRequest makeSureNoExclusions() {
    // Only the first exclusion is reported; with no exclusions the request itself is returned so
    // calls can be chained.
    Optional<ExcludedDraftInfo> optFirstDraft = getExclusions().stream().findFirst();
    if(optFirstDraft.isPresent()) {
      throw throwRuleIsDraftAndCannotBeExported(optFirstDraft.get().getDraftVersion().getRule().getName());
    } else {
      return this;
    }
  }

  @Override
  public RuleExportTask startExportToFile() {
    return startExport(RuleExportImportTaskStarter::startBatchProcess);
  }

  @Override
  public RuleExportTask startSynchronousExportToFile() {
    return startExport(RuleExportImportTaskStarter::startSynchronousOperation);
  }

  private RuleExportTask startExport(Function<ExportTaskStarter, RuleExportTask> taskCreator) {
    ExportTaskStarter starter = new ExportTaskStarter();
    var exportTask = taskCreator.apply(starter);
    // getInsertedEntries throws NoSuchElementException unless afterCreated stored a count, so this
    // log line relies on the start method having run that hook.
    BizRulesLoggerCategory.BIZRULES_EXPORT.info("Initiated {} rules export, task id: {}", starter.getInsertedEntries(), exportTask.getID());
    return exportTask;
  }

  /**
   * Subclasses insert entry rows for the rules they export, skipping rules whose global ID is in
   * excludedRuleIds, and return how many they inserted; a zero total makes afterCreated fail.
   */
  protected abstract int insertEntries(RuleExportTask task, Set<String> excludedRuleIds);

  /**
   * Writes one RuleExportTaskEntry row per given version, linking the task ID to the version ID;
   * the execute result is added into the task's inserted-entry count.
   */
  protected int bulkInsertExportEntries(RuleExportTask task, List<RuleVersion> ruleVersions) {
    return new BulkInsertBuilder<>(RuleExportTaskEntry.TYPE.get())
        .mapColumn(RuleExportTaskEntry.TASK_PROP.get(), ruleVersion -> task.getID())
        .mapColumn(RuleExportTaskEntry.RULEVERSION_PROP.get(), RuleVersion::getID)
        .execute(ruleVersions);
  }

  protected List<ExcludedDraftInfo> buildExclusions(List<RuleVersion> drafts) {
    // Deployed tags for all drafts' rules are fetched in a single query, and the resulting key set
    // serves as the filter for each per-draft lookup below.
    Set<Key> allDeployedVersionKeys = queryDeployedVersionKeys(Lists.transform(drafts, RuleVersion::getGlobalRuleID));
    List<ExcludedDraftInfo> result = drafts.stream().map(draft -> {
      Set<Key> deployedVersionKeys = _controller.getVersionController().getLastDeployedVersionKeys(draft, Optional.empty(), allDeployedVersionKeys::contains);
      RuleVersion exportingVersion;
      // Exactly one last deployed version becomes the replacement, loaded through the shared
      // read-only bundle; zero keys give no replacement with the flag false, while two or more
      // keys give no replacement with the flag true.
      if(deployedVersionKeys.size() == 1) {
        exportingVersion = (RuleVersion) ReadOnlyBundle.getSharedInstance().loadBean(Iterables.getOnlyElement(deployedVersionKeys));
      } else {
        // we won't export draft that have more than 1 version in production, so don't bother loading RuleVersion
        exportingVersion = null;
      }
      return new ExcludedDraftInfo(draft, exportingVersion, deployedVersionKeys.size() > 1);
    }).collect(Collectors.toList());
    return ImmutableList.copyOf(result);
  }

  private Set<Key> queryDeployedVersionKeys(List<String> ruleIds) {
    // Only the RULEVERSION path is selected, so column 0 of each row is the deployed version's
    // key.
    IQueryResult<DeployedRuleTag, QueryRow> tags = _controller.getVersionController().createDeployedRuleTagQuery(ruleIds, false)
        .select(QuerySelectColumns.path(DeployedRuleTag.RULEVERSION_PROP.get()));
    return StreamSupport.stream(tags.spliterator(), false)
        .map(row -> (Key) row.getColumn(0))
        .collect(Collectors.toSet());
  }

  private UserDisplayableException throwRuleIsDraftAndCannotBeExported(String name) {
    throw new UserDisplayableException(DisplayKey.get("BizRules.Export.RuleCannotBeExported", name));
  }

  private class ExportTaskStarter extends RuleExportImportTaskStarter<RuleExportTask> {
    private OptionalInt _insertedEntries = OptionalInt.empty();

    public ExportTaskStarter() {
    }

    @Override
    protected String getDisplayName(RuleExportTask task) {
      return DisplayKey.get("BizRules.Export");
    }

    @Override
    protected void afterCreated(RuleExportTask task) {
      super.afterCreated(task);
      // Exclusion works by global rule ID rather than by individual version.
      Set<String> excludedRuleIds = getExclusions().stream()
          .map(e -> e.getDraftVersion().getGlobalRuleID())
          .collect(Collectors.toSet());
      // The subclass count plus the number of draft replacements; zero means nothing can be
      // exported, and creation fails with a user-facing message.
      int insertedEntries = insertEntries(task, excludedRuleIds) + insertDraftReplacements(task);
      if(insertedEntries == 0) {
        throw new UserDisplayableException(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"));
      }
      _insertedEntries = OptionalInt.of(insertedEntries);
      // Runs after all inserts because it queries the versions referenced by this task's entries;
      // any draft found there aborts with the same message makeSureNoExclusions uses.
      verifyThatAllRulesAreNonDraft(task);
    }

    @Override
    protected void cleanup(RuleExportTask task) {
      // Removes the entry rows inserted in afterCreated before the base class cleans up.
      new DeleteBuilder<>(_controller.createExportTaskEntriesQuery(task)).execute();
      super.cleanup(task);
    }

    @Override
    protected typekey.Rule getRuleSubtypeTypekey() {
      // Fails with ClassCastException if the subtype's typekey is not a typekey.Rule.
      return typekey.Rule.class.cast(_ruleSubtypeTypeReference.get().getSubtypeTypeKey());
    }

    @Override
    protected RuleExportTask newTaskInstance(Bundle bundle) {
      return new RuleExportTask(bundle);
    }

    public int getInsertedEntries() {
      return _insertedEntries.getAsInt();
    }

    private int insertDraftReplacements(RuleExportTask task) {
      // Null exporting versions, which mark drafts with zero or several deployed versions, are
      // dropped, so only single-deployed replacements are inserted.
      List<RuleVersion> replacements = getExclusions().stream()
          .map(ExcludedDraftInfo::getExportingVersion)
          .filter(e -> e != null)
          .collect(Collectors.toList());
      return bulkInsertExportEntries(task, replacements);
    }

    private void verifyThatAllRulesAreNonDraft(RuleExportTask task) {
      RuleVersion firstDraft = _controller.createExportingVersionsQuery(task)
                                          .compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, RuleStatus.TC_DRAFT)
                                          .select().getFirstResult();
      if(firstDraft != null) {
        throw throwRuleIsDraftAndCannotBeExported(firstDraft.getRule().getName());
      }
    }
  }
}
