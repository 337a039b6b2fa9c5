/*
 * Extends the public export/import controller with the operations the exim code calls internally:
 * access to the version controller, metadata fetches, creation of import task entries, per-rule
 * progress notifications, duplicate deployed-tag checks and the query of versions an export task
 * covers.
 */
package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;

import entity.RuleExportTask;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.bizrules.management.BizRulesExportImportController;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface BizRulesExportImportControllerInternal extends BizRulesExportImportController {
  BizRulesVersionControllerInternal getVersionController();

  Map<String, String> fetchRuleMetadataForExport(RuleExportTask task);

  Collection<LocalRuleMetadata> fetchRuleMetadata(Set<String> ruleIds);

  RuleImportTaskEntry createRuleImportTaskEntry(Bundle bundle, RuleImportTask importTask, String fileEntryPath, @Nullable String fileEntryChecksum, Key matchingVersion, Set<Key> sideEffectedVersions, boolean isUpdateOverDraft);

  void ruleExported();

  void ruleImported();

  void checkThatNoDuplicatedDeployedRuleTags(String ruleId, String duplicateId);

  /**
   * AbstractRuleExportRequest narrows this query to draft status to reject a task that still
   * references a draft.
   */
  Query<RuleVersion> createExportingVersionsQuery(RuleExportTask exportTask);
}
