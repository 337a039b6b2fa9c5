/*
 * Drives the rule export/import controller end to end on a host server booted over an emptied
 * entity store. Helpers create, approve, deploy and edit policy rules through the version
 * controller, each change in a bundle of its own. The tests then export rules to a zipped file,
 * sometimes rewrite one file inside it, and feed it back through the import entry points and the
 * export/import page helper. The round trip boots a second installation, so the same rule IDs
 * arrive first as new rules and later as conflicts. Histories and deployment tags are compared as
 * rendered strings, so a change in those renderings changes what counts as equal. The fields hold
 * the latest boot's server and controllers, so each test must call boot before any helper.
 */
package com.elnovio.bizrules.management.exim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.DeployedRuleTag;
import entity.PolicyRule;
import entity.RuleExportTask;
import entity.RuleHead;
import entity.RuleImportAuditRecord;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;
import entity.RuleVersion;

import gw.api.database.Queries;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportImportTaskStatus;
import gw.bizrules.management.RuleExportImportTaskStatus.StatusType;
import gw.bizrules.management.RuleExportRequest;
import gw.bizrules.management.RuleExportRequest.ExcludedDraftInfo;
import gw.bizrules.pcf.RuleExportImportPageHelper;
import gw.transaction.Transaction;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import typekey.BatchProcessType;
import typekey.RuleImportSide;
import typekey.RuleImportStatus;
import typekey.RuleStatus;

/**
 * Export of rules to a file and its import into an empty store or back into the same one, as the export/import
 * pages drive the controller; and the refusals.
 */
class BizRulesExportImportControllerImplTest {
  private Server _server;
  private BizRulesVersionControllerImpl<PolicyRule> _controller;
  /**
   * Cast from the version controller's export/import controller to the implementation type; the
   * cast throws if the server hands back another kind.
   */
  private BizRulesExportImportControllerImpl _exim;

  /** Boots an installation on an empty store (the store outlives a server: a new boot of another one clears it). */
  private void boot(String deploymentId) throws Exception {
    // A server from an earlier boot in the same test is shut down first, which lets the round-trip
    // tests switch from installation ONE to TWO within one test.
    if (_server != null) {
      _server.shutdown();
    }
    // Clearing before the boot makes the new installation start with no rules, while rule IDs held
    // by the test stay usable for rules that arrive through an import.
    EntityStore.get().clear();
    // The deployment ID is written into the tags of rules deployed here; the import test later
    // expects "ONE" as the importing deployment and in a tag's rendering.
    _server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", deploymentId));
    _controller = _server.getVersionController();
    _exim = (BizRulesExportImportControllerImpl) _controller.getExportImportController();
  }

  @AfterEach
  void shutdown() throws Exception {
    // Only the last server booted is shut down here, because boot already shut down any earlier
    // one.
    _server.shutdown();
  }

  private String createRule(String name) {
    // A one-element array carries the ID out of the lambda, because locals a lambda captures must
    // be effectively final.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _controller.createNewRule(bundle, PolicyRule.TYPE);
      // The cast holds because the head was created for PolicyRule.TYPE; the trigger and context
      // keys make the rule belong to the policy-saved point.
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      rule.setAvailableToRun(true);
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  private void change(String ruleId, Consumer<RuleHead> change) {
    // The head is loaded by global rule ID into a fresh bundle and handed to the change, so every
    // call of change is a transaction of its own.
    Transaction.runWithNewBundle(bundle -> change.accept(_controller.loadHeadByRuleId(bundle, ruleId, false)));
  }

  private void approve(String ruleId) {
    change(ruleId, head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED));
  }

  private void deploy(String ruleId) {
    change(ruleId, head -> _controller.deploy(head.getBundle(), head.getHeadVersion()));
  }

  /** A new draft of the rule, renamed. */
  private void edit(String ruleId, String name) {
    // Setting the head back to draft returns the version that is then renamed, so the name change
    // lands on the new draft; the export test shows that the earlier deployed version is still
    // reachable through getDeployedVersion.
    change(ruleId, head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_DRAFT).getRule().setName(name));
  }

  private String createApproved(String name) {
    String ruleId = createRule(name);
    approve(ruleId);
    return ruleId;
  }

  private String createDeployed(String name) {
    String ruleId = createApproved(name);
    deploy(ruleId);
    return ruleId;
  }

  private RuleHead head(String ruleId) {
    // Reads through the shared read-only bundle, so it sees only what has been committed; the
    // discard check expects null for a rule with no head.
    return _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
  }

  private List<String> history(String ruleId) {
    List<String> versionIds = new ArrayList<>();
    for (RuleVersion version : _controller.getExistingHistory(head(ruleId))) {
      // Each version becomes one string of version ID, status code, rule name, creating user and
      // creating system, so equal histories also mean the import kept who and where each version
      // was created.
      versionIds.add(version.getGlobalVersionID() + " " + version.getStatus().getCode() + " " + version.getRule().getName()
          + " " + version.getCreateUserName() + " " + version.getCreateSystemId());
    }
    return versionIds;
  }

  private static List<String> tags(String ruleId) {
    List<String> tags = new ArrayList<>();
    for (DeployedRuleTag tag : Queries.createQuery(DeployedRuleTag.TYPE.get())
        .compare(DeployedRuleTag.GLOBALRULEID_PROP.get(), Relop.Equals, ruleId).select()) {
      // The last field is the tag's importing flag; after a completed import the redeploy check
      // expects it to be false.
      tags.add(tag.getPublicID() + " " + tag.getRuleVersion().getGlobalVersionID() + " " + tag.getDeploymentId() + " "
          + tag.getVersionNumber() + " " + tag.isImporting());
    }
    // Natural string order, which begins with the tag's public ID, so the list does not depend on
    // the order the query returns rows.
    tags.sort(null);
    return tags;
  }

  /** Exports all rules through the batch process and returns the file. */
  private byte[] exportAll() {
    // No waiting follows: the export is expected to have finished by the time startExportToFile
    // returns, since READY is asserted at once.
    RuleExportTask task = _exim.createExportAllRequest(PolicyRule.TYPE).startExportToFile();
    assertEquals(StatusType.READY, RuleExportImportTaskStatus.of(_exim, task).getStatus());
    return task.getData().getBytes();
  }

  /** Imports the file through the batch process and returns the task with its entries' statuses by rule ID. */
  private RuleImportTask importFile(byte[] file, Map<String, RuleImportStatus> statuses) throws IOException {
    RuleImportTask task = _exim.startRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(file));
    for (RuleImportTaskEntry entry : _exim.createImportTaskEntriesQuery(task).select()) {
      // Statuses are keyed by global rule ID and only added, never cleared, so a caller reusing
      // the map must clear it between imports.
      statuses.put(entry.getImportedVersion().getGlobalRuleID(), entry.getStatus());
    }
    return task;
  }

  private RuleImportTaskEntry entry(RuleImportTask task, String ruleId) {
    for (RuleImportTaskEntry entry : _exim.createImportTaskEntriesQuery(task).select()) {
      if (entry.getImportedVersion().getGlobalRuleID().equals(ruleId)) {
        return entry;
      }
    }
    // Fails the test with the rule ID when the task has no entry for that rule.
    throw new AssertionError(ruleId);
  }

  /** The files of the zip by path. */
  private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
    // A TreeMap keeps the paths sorted, so replace writes the entries back in path order.
    Map<String, byte[]> files = new TreeMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // Directory entries are skipped, so a zip rebuilt by replace holds only files.
        if (!entry.isDirectory()) {
          files.put(entry.getName(), in.readAllBytes());
        }
      }
    }
    return files;
  }

  /** The zip with one file's content replaced (the file named by its path below the folder). */
  private static byte[] replace(byte[] zip, String fileName, String content) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
      for (Map.Entry<String, byte[]> file : unzip(zip).entrySet()) {
        zipOut.putNextEntry(new ZipEntry(file.getKey()));
        // Matching "/" + name picks a file whose last path element is exactly that name:
        // "/datamodel.json" matches ".../datamodel.json" but not ".../metadata.json"; every other
        // file is copied byte for byte.
        zipOut.write(file.getKey().endsWith("/" + fileName) ? content.getBytes(StandardCharsets.UTF_8) : file.getValue());
        zipOut.closeEntry();
      }
    }
    return out.toByteArray();
  }

  /** The rule ID as a portable file name. */
  private static String portable(String ruleId) {
    // For example, a rule ID "a:b" becomes "a_b", the form the export test expects in the per-rule
    // file names.
    return ruleId.replace(':', '_');
  }

  @Test
  void exportsRulesToFile() throws Exception {
    boot("ONE");
    String deployed = createDeployed("Deployed");
    String drafted = createDeployed("Drafted");
    edit(drafted, "Drafted again");
    String neverDeployed = createRule("Never deployed");
    // Taken before the export, to show that the excluded draft is replaced by the version deployed
    // before it.
    String deployedVersionOfDrafted = head(drafted).getDeployedVersion().getGlobalVersionID();

    RuleExportRequest request = _exim.createExportAllRequest(PolicyRule.TYPE);
    Map<String, String> exclusions = new TreeMap<>();
    for (ExcludedDraftInfo exclusion : request.getExclusions()) {
      RuleVersion exporting = exclusion.getExportingVersion();
      // Each excluded draft is mapped to the version exported in its place, or to null when the
      // rule has none, as for the rule never deployed.
      exclusions.put(exclusion.getDraftVersion().getGlobalRuleID(), exporting == null ? null : exporting.getGlobalVersionID());
    }
    Map<String, String> expectedExclusions = new TreeMap<>();
    expectedExclusions.put(drafted, deployedVersionOfDrafted);
    expectedExclusions.put(neverDeployed, null);
    assertEquals(expectedExclusions, exclusions);
    // makeSureNoExclusions refuses while any draft is excluded; the message names one of the two
    // drafts, and either may be the one named.
    UserDisplayableException refused = assertThrows(UserDisplayableException.class, request::makeSureNoExclusions);
    assertTrue(refused.getMessage().contains("Drafted again") || refused.getMessage().contains("Never deployed"));

    // The same request still starts after that refusal, so exclusions do not block the export
    // itself.
    RuleExportTask task = request.startExportToFile();
    assertEquals(StatusType.READY, RuleExportImportTaskStatus.of(_exim, task).getStatus());
    assertEquals(100, RuleExportImportTaskStatus.of(_exim, task).getProgressPercentage());
    assertTrue(task.getTargetName().endsWith(".gwrules"));
    Map<String, byte[]> files = unzip(task.getData().getBytes());
    // The folder inside the zip is the target name without its ".gwrules" extension.
    String folder = task.getTargetName().substring(0, task.getTargetName().length() - ".gwrules".length()) + "/";
    // Five fixed files plus an XML file and a metadata file for each exported rule; the
    // never-deployed rule has no file, so two rules give nine files.
    assertEquals(new TreeSet<>(List.of(folder + "BizRulesFormatVersion", folder + "system-version.json",
        folder + "datamodel.json", folder + "metadata.json", folder + "checksums.json",
        folder + portable(deployed) + ".xml", folder + portable(deployed) + ".metadata.json",
        folder + portable(drafted) + ".xml", folder + portable(drafted) + ".metadata.json")), files.keySet());
    assertEquals("1", new String(files.get(folder + "BizRulesFormatVersion"), StandardCharsets.UTF_8));
    String metadata = new String(files.get(folder + "metadata.json"), StandardCharsets.UTF_8);
    assertTrue(metadata.contains(deployedVersionOfDrafted));
    // The metadata names deployment tags by their public ID, here the tag of the deployed rule's
    // head version.
    assertTrue(metadata.contains(head(deployed).getHeadVersion().getDeploymentTags()[0].getPublicID()));

    // the page's selection: the versions listed, the draft replaced by its deployed version
    List<RuleVersion> selected = List.of(head(deployed).getHeadVersion(), head(drafted).getHeadVersion());
    // For an explicit selection, fetchRuleMetadataForExport maps each rule ID to the version
    // actually exported.
    RuleExportTask listed = _exim.createExportRequest(PolicyRule.TYPE, selected).startExportToFile();
    Map<String, String> exported = _exim.fetchRuleMetadataForExport(listed);
    assertEquals(Map.of(deployed, selected.get(0).getGlobalVersionID(), drafted, deployedVersionOfDrafted), exported);
    assertNotNull(listed.getData());
  }

  @Test
  void cancelsExport() throws Exception {
    boot("ONE");
    createApproved("A");
    // the task is made; its termination is asked for before the batch process runs it
    RuleExportTask task = _exim.createExportAllRequest(PolicyRule.TYPE).startSynchronousExportToFile();
    // Termination is requested while the task exists but before any batch run has picked it up.
    _exim.requestExportImportTaskTermination(task);
    // The batch process is started for this one task ID; finding termination requested, it leaves
    // the task canceled and never sets batchProcessCompleted.
    PLDependencies.getBatchProcessManager().startBatchProcess(BatchProcessType.TC_BIZRULESEXPORTIMPORT,
        new Serializable[] {task.getID()});
    // Reloaded from the store so the check sees what the batch process wrote, not the caller's
    // copy.
    RuleExportTask stored = (RuleExportTask) ReadOnlyBundle.getSharedInstance().loadBean(task.getID());
    assertEquals(StatusType.CANCELED, RuleExportImportTaskStatus.of(_exim, stored).getStatus());
    assertNull(stored.getBatchProcessCompleted());
  }

  @Test
  void refusesEmptyExport() throws Exception {
    boot("ONE");
    // An empty selection is refused as soon as the request is created.
    UserDisplayableException noneSelected = assertThrows(UserDisplayableException.class,
        () -> _exim.createExportRequest(PolicyRule.TYPE, List.of()));
    assertEquals(DisplayKey.get("BizRules.Export.NoRuleIsSelectedToExport"), noneSelected.getMessage());
    // With no rules at all, an export of all rules is refused at creation, with a different
    // message than the empty selection.
    UserDisplayableException noRule = assertThrows(UserDisplayableException.class,
        () -> _exim.createExportAllRequest(PolicyRule.TYPE));
    assertEquals(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"), noRule.getMessage());

    // a draft never deployed leaves nothing to export; the task is removed again
    createRule("Never deployed");
    RuleExportRequest request = _exim.createExportAllRequest(PolicyRule.TYPE);
    // Here the request is created, but starting it finds no deployed or approved version and
    // refuses.
    UserDisplayableException nothingReady = assertThrows(UserDisplayableException.class, request::startExportToFile);
    assertEquals(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"), nothingReady.getMessage());
    assertTrue(_exim.createExportTasksQuery().select().isEmpty());
  }

  @Test
  void importsIntoEmptyStoreAndBack() throws Exception {
    boot("ONE");
    String fresh = createDeployed("Fresh");
    String redeployed = createApproved("Redeployed");
    String forward = createDeployed("Forward");
    String kept = createApproved("Kept");
    String unwanted = createDeployed("Unwanted");
    // Four rules that both installations will change, each resolved a different way below:
    // importing side, existing side, edited draft and discarded.
    List<String> conflicts = List.of(createDeployed("Importing side"), createDeployed("Existing side"),
        createDeployed("Edited draft"), createDeployed("Discarded"));
    // The first file: every rule at its first version, approved or deployed.
    byte[] first = exportAll();
    // Recorded now, to compare with what installation TWO holds after importing the first file.
    List<String> freshHistory = history(fresh);
    List<String> freshTags = tags(fresh);

    // Between the files: Redeployed gains a deployment, Forward gains an approved second version,
    // and each conflict rule gains an approved "Theirs" version.
    deploy(redeployed);
    edit(forward, "Forward 2");
    approve(forward);
    for (String conflict : conflicts) {
      edit(conflict, "Theirs");
      approve(conflict);
    }
    byte[] second = exportAll();
    List<String> forwardHistory = history(forward);

    // the second installation takes the first file: every rule is new
    boot("TWO");
    Map<String, RuleImportStatus> statuses = new LinkedHashMap<>();
    RuleImportTask task = importFile(first, statuses);
    // Nine rules exported, the merely approved ones included, and each is new to the empty store.
    assertEquals(9, statuses.size());
    assertTrue(statuses.values().stream().allMatch(RuleImportStatus.TC_NEW::equals));
    assertEquals(StatusType.READY, RuleExportImportTaskStatus.of(_exim, task).getStatus());
    // Until it is accepted, the rule's head exists and points to its import entry, while its
    // history stays empty.
    assertEquals(RuleImportStatus.TC_NEW, head(fresh).getInProgressImportTaskEntry().getStatus());
    assertEquals(List.of(), history(fresh));
    // a new rule discarded leaves no head behind
    new RuleExportImportPageHelper(_exim).discardRules(List.of(entry(task, unwanted)));
    assertNull(head(unwanted));
    new RuleExportImportPageHelper(_exim).importAllRemainingRules(task);
    assertEquals(StatusType.COMPLETED, RuleExportImportTaskStatus.of(_exim, task).getStatus());
    // History and tags equal those of ONE, creating user and system included, so the import copied
    // them instead of recreating them here.
    assertEquals(freshHistory, history(fresh));
    assertEquals(freshTags, tags(fresh));
    assertNull(head(fresh).getInProgressImportTaskEntry());
    int records = 0;
    for (RuleImportAuditRecord record : Queries.createQuery(RuleImportAuditRecord.TYPE.get())
        .compare(RuleImportAuditRecord.GLOBALRULEID_PROP.get(), Relop.Equals, fresh).select()) {
      assertNotNull(record.getImportTime());
      assertEquals("su", record.getImportUserName());
      records++;
    }
    // One audit record per imported version and per imported tag, each with an import time and the
    // user "su".
    assertEquals(freshHistory.size() + freshTags.size(), records);

    // here the rules change too, then the second file comes
    edit(kept, "Kept here");
    for (String conflict : conflicts) {
      edit(conflict, "Ours");
      approve(conflict);
    }
    statuses.clear();
    RuleImportTask back = importFile(second, statuses);
    // Fresh and Kept are unchanged in the file, so NOACTION, even though Kept changed here;
    // Redeployed only gained a deployment; Forward changed only there; the conflict rules changed
    // on both sides.
    assertEquals(RuleImportStatus.TC_NOACTION, statuses.get(fresh));
    assertEquals(RuleImportStatus.TC_DEPLOYED, statuses.get(redeployed));
    assertEquals(RuleImportStatus.TC_NOCONFLICT, statuses.get(forward));
    assertEquals(RuleImportStatus.TC_NOACTION, statuses.get(kept));
    for (String conflict : conflicts) {
      assertEquals(RuleImportStatus.TC_CONFLICT, statuses.get(conflict));
    }
    RuleExportImportPageHelper page = new RuleExportImportPageHelper(_exim);
    assertFalse(page.isAllConflictsResolved(back));
    // The second file's importing deployment is the one that exported it.
    assertEquals(Set.of("ONE"), _exim.getImportingDeploymentIds(back));

    page.resolveConflict(entry(back, conflicts.get(0)), RuleImportSide.TC_EXISTING);
    // Resolving the same entry twice: the second choice replaces the first, so the importing side
    // wins, as asserted below.
    page.resolveConflict(entry(back, conflicts.get(0)), RuleImportSide.TC_IMPORTING);
    page.resolveConflict(entry(back, conflicts.get(1)), RuleImportSide.TC_EXISTING);
    Transaction.runWithNewBundle(bundle -> {
      // Adding the entry to the bundle makes it writable; renaming the draft made from the
      // importing side leads to the IMPORTEDEDITEDCONFLICT status.
      RuleVersion draft = page.getNewDraftVersionFrom(bundle.add(entry(back, conflicts.get(2))), RuleImportSide.TC_IMPORTING);
      assertEquals(RuleStatus.TC_DRAFT, draft.getStatus());
      draft.getRule().setName("Edited");
    });
    // A discarded conflict keeps the existing head, "Ours", and still counts as resolved for the
    // check that follows.
    page.discardRules(List.of(entry(back, conflicts.get(3))));
    assertTrue(page.isAllConflictsResolved(back));
    page.importAllRemainingRules(back);
    assertEquals(StatusType.COMPLETED, RuleExportImportTaskStatus.of(_exim, back).getStatus());

    assertEquals(forwardHistory, history(forward));
    assertEquals("Kept here", head(kept).getHeadVersion().getRule().getName());
    assertEquals(1, tags(redeployed).size());
    // One tag, from deployment ONE, with version number 1, and no longer flagged as importing.
    assertTrue(tags(redeployed).get(0).endsWith(" ONE 1 false"));
    assertEquals("Theirs", head(conflicts.get(0)).getHeadVersion().getRule().getName());
    assertEquals(RuleImportStatus.TC_IMPORTED, entry(back, conflicts.get(0)).getStatus());
    assertEquals("Ours", head(conflicts.get(1)).getHeadVersion().getRule().getName());
    assertEquals(RuleImportStatus.TC_EXISTINGCONFLICT, entry(back, conflicts.get(1)).getStatus());
    assertEquals("Edited", head(conflicts.get(2)).getHeadVersion().getRule().getName());
    assertEquals(RuleImportStatus.TC_IMPORTEDEDITEDCONFLICT, entry(back, conflicts.get(2)).getStatus());
    assertEquals("Ours", head(conflicts.get(3)).getHeadVersion().getRule().getName());
    assertEquals(RuleImportStatus.TC_DISCARDED, entry(back, conflicts.get(3)).getStatus());
    // the merge version has both heads as parents
    RuleVersion merged = head(conflicts.get(0)).getHeadVersion();
    // The versions from both sides become the merge version's two parents.
    assertEquals(2, merged.getParents().size());
  }

  @Test
  void refusesWrongFormatVersionAndDataModelMismatch() throws Exception {
    boot("ONE");
    createApproved("A");
    byte[] file = exportAll();

    // The format version file is rewritten to "2"; the import fails at once and creates no
    // entries.
    RuleImportTask wrongFormat = _exim.startRulesImportFromStream("rules.gwrules",
        new ByteArrayInputStream(replace(file, "BizRulesFormatVersion", "2")));
    RuleExportImportTaskStatus status = RuleExportImportTaskStatus.of(_exim, wrongFormat);
    assertEquals(StatusType.FAILURE, status.getStatus());
    assertTrue(status.getFailureReason().contains("Expected version is 1, but actual is 2"));
    assertTrue(_exim.createImportTaskEntriesQuery(wrongFormat).select().isEmpty());

    // The datamodel file is replaced by a checksum map that does not match this installation, so
    // the failure reason starts with the checksum load failure text.
    RuleImportTask otherDataModel = _exim.startRulesImportFromStream("rules.gwrules",
        new ByteArrayInputStream(replace(file, "datamodel.json", "{\"Rule.eti\":\"0\"}")));
    status = RuleExportImportTaskStatus.of(_exim, otherDataModel);
    assertEquals(StatusType.FAILURE, status.getStatus());
    assertTrue(status.getFailureReason().startsWith(DisplayKey.get("BizRules.Import.Action.LoadRemoteDatamodelChecksum.Fail")));
  }

  @Test
  void refusesToCompleteUnresolvedConflict() throws Exception {
    boot("ONE");
    String ruleId = createDeployed("A");
    // The base file has A's first deployed version; the second file has the approved "Theirs"
    // version built on it.
    byte[] base = exportAll();
    edit(ruleId, "Theirs");
    approve(ruleId);
    byte[] theirs = exportAll();

    boot("TWO");
    // Installation TWO takes the base and accepts it, so both sides share A's first version.
    RuleImportTask task = importFile(base, new LinkedHashMap<>());
    new RuleExportImportPageHelper(_exim).importAllRemainingRules(task);
    // Editing here too makes the second import see changes on both sides.
    edit(ruleId, "Ours");
    task = importFile(theirs, new LinkedHashMap<>());
    RuleImportTaskEntry conflict = entry(task, ruleId);
    assertEquals(RuleImportStatus.TC_CONFLICT, conflict.getStatus());
    // importRules refuses an unresolved conflict entry, and its message names the importing rule's
    // name, "Theirs".
    UserDisplayableException refused = assertThrows(UserDisplayableException.class,
        () -> new RuleExportImportPageHelper(_exim).importRules(List.of(conflict)));
    assertEquals(DisplayKey.get("BizRules.Import.UnresolvedConflict", "Theirs"), refused.getMessage());
    // The refusal changes nothing: the head is still "Ours" and keeps the entry as its in-progress
    // import.
    assertEquals("Ours", head(ruleId).getHeadVersion().getRule().getName());
    assertEquals(conflict, head(ruleId).getInProgressImportTaskEntry());
  }
}
