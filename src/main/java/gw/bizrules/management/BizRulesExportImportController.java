/*
 * Declares the operations behind rule export and import. These cover queries over export and
 * import tasks and their entries, building export requests, and starting imports from a stream or
 * web file. They also cover completing, discarding or resolving conflicts on single import
 * entries. RuleExportImportTaskStatus reads the tasks these calls return in order to report their
 * state.
 */
package gw.bizrules.management;

import entity.Rule;
import entity.RuleExportImportTask;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Query;
import gw.api.web.WebFile;
import gw.pl.persistence.type.EntityTypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import typekey.RuleImportSide;

public interface BizRulesExportImportController {
  public Query<RuleExportTask> createExportTasksQuery();

  public Query<RuleExportTaskEntry>
  createExportTaskEntriesQuery(RuleExportTask exportTask);

  public Query<RuleImportTask> createImportTasksQuery();

  /**
   * RuleExportImportTaskStatus uses this query to decide whether a finished import is COMPLETED,
   * which it is when no entry has a status outside the final statuses.
   */
  public Query<RuleImportTaskEntry>
  createImportTaskEntriesQuery(RuleImportTask importTask);

  /**
   * Each deprecated overload here lacks the rule-type argument that its replacement takes.
   */
  @Deprecated
  /**
   * @deprecated use `doesPendingImportExist(EntityTypeReference<? extends Rule> ruleType) instead
   */
  public boolean doesPendingImportExist();

  public boolean doesPendingImportExist(EntityTypeReference<? extends Rule> ruleType);

  @Deprecated
  /**
   * @deprecated use `createExportAllRequest(EntityTypeReference<? extends Rule> ruleType) instead
   */
  public RuleExportRequest createExportAllRequest();

  public RuleExportRequest createExportAllRequest(EntityTypeReference<? extends Rule> ruleType);

  @Deprecated
  /**
   * @deprecated use `createExportRequest(EntityTypeReference<? extends Rule> ruleType, Query<RuleVersion> heads) instead
   */
  public RuleExportRequest createExportRequest(Query<RuleVersion> heads);

  public RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleType, Query<RuleVersion> heads);

  @Deprecated
  /**
   * @deprecated use `createExportRequest(EntityTypeReference<? extends Rule> ruleType, List<RuleVersion> versions) instead
   */
  public RuleExportRequest createExportRequest(List<RuleVersion> versions);

  public RuleExportRequest createExportRequest(EntityTypeReference<? extends Rule> ruleType, List<RuleVersion> versions);

  /**
   * The returned task can be passed to RuleExportImportTaskStatus.of to follow the import's
   * progress.
   */
  public RuleImportTask startRulesImportFromStream(String fileName, InputStream stream)
    throws IOException;

  public RuleImportTask
  startSynchronousRulesImportFromStream(String fileName, InputStream stream)
    throws IOException;

  public RuleImportTask startRulesImportFromWebFile(WebFile file)
    throws IOException;

  /**
   * Returns the file extension that expected by the import process.
   *
   * @return The extension without the preceeding dot.
   */
  String getRulesFileExtension();

  /**
   * RuleExportImportTaskStatus.of shows a task whose termination-requested value is set as
   * CANCELING while its batch process runs, and as CANCELED otherwise.
   */
  void
  requestExportImportTaskTermination(RuleExportImportTask exportImportTask);

  void sendExportedRulesToWebClient(RuleExportTask task)
    throws IOException;

  void completeImport(RuleImportTaskEntry importEntry);

  void discardImport(RuleImportTaskEntry importEntry);

  void resolveImportConflict(
    RuleImportTaskEntry importEntry, RuleImportSide resolution,
    boolean unbranchExistingVersion);

  Set<String> getImportingDeploymentIds(RuleImportTask importTask);
}
