package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.exim.file.FileBasedRuleExporter;
import com.elnovio.bizrules.management.exim.file.FileBasedRuleImporter;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleImportTask;
import entity.RuleImportTaskEntry;

import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import typekey.RuleImportSide;
import typekey.RuleImportStatus;

/**
 * Runs export, import and verification in the calling thread. Every action is executed directly
 * instead of through a batch process.
 */
public class BizRulesAPITools {
  private final BizRulesExportImportControllerInternal _controller;

  public BizRulesAPITools() {
    _controller = BizRulesDependencies.getBizRulesVersionController().getExportImportController();
  }

  /**
   * Export giver rule type and get data as byte[]
   *
   * @param ruleSubtype type of rule (ScriptletRule for example)
   * @return data to export
   */
  public byte[] exportAll(EntityTypeReference<? extends Rule> ruleSubtype) throws IOException {
    RuleExportRequest request = _controller.createExportAllRequest(ruleSubtype);
    // The synchronous start has already created the task and its entries by the time it returns.
    RuleExportTask task = (RuleExportTask) request.startSynchronousExportToFile();
    ExportResults results = new ExportResults(task.getID());
    RuleExporter exporter = new FileBasedRuleExporter(results, ruleSubtype.get());
    // just execute all actions that exporter create
    exporter.getActions().forEach(BatchProcessAction::act);
    // replace in-memory task with real one
    task.refresh();
    task.getBundle().commit();
    // The archive produced by the exporter actions is stored on the task's data.
    return task.getData().getBytes();
  }

  /**
   * Import give data.
   *
   * @param fileName        name of archive to import
   * @param overrideConflicts whether do overrides on conflicts
   * @param data            content of exported archive
   * @throws IOException when file with data (or archive) are invalid
   */
  public void importAll(String fileName, boolean overrideConflicts, byte[] data) throws IOException {
    var task = _controller.startSynchronousRulesImportFromStream(fileName, new ByteArrayInputStream(data));
    ImportResults results = new ImportResults(task.getID());
    RuleImporter<Void> importer = new FileBasedRuleImporter(results);
    importer.getActions().forEach(BatchProcessAction::act);
    Bundle bundle = task.getBundle();
    // Commit the import results before completing the entries that are still open.
    bundle.commit();
    // make sure task finished
    completeRuleImport(queryRemainingEntries(task), overrideConflicts, bundle);
    bundle.commit();
  }


  /**
   * Verify meta-data that embedded into given archive/
   *
   * @param data content of exported archive.
   * @return number of rules to import and number of different rules.
   * @throws IOException when file with data (or archive) are invalid
   */
  public ImportResults verifyMetaData(byte[] data) throws IOException {
    // Verification has no task, so the key is null.
    ImportResults results = new ImportResults(null);
    RuleImporter<Void> importer = new FileBasedRuleImporter(results);
    importer.getVerifyMetadataActions(new ByteArrayInputStream(data))
            .forEach(BatchProcessAction::act);
    return results;
  }

  /**
   * Verify given data.
   *
   * @param data content of exported archive.
   * @return structure that holds all possible conflicts during import.
   * @throws IOException when file with data (or archive) are invalid
   */
  public ImportResults verify(byte[] data) throws IOException {
    ImportResults results = new ImportResults(null);
    RuleImporter<Void> importer = new FileBasedRuleImporter(results);
    importer.getVerifyActions(new ByteArrayInputStream(data)).forEach(BatchProcessAction::act);
    return results;
  }

  private void completeRuleImport(Iterable<RuleImportTaskEntry> entries, boolean overrideConflicts, Bundle bundle) {
    for (RuleImportTaskEntry entry : entries) {
      // Work on the instance returned by add, which belongs to this writable bundle.
      entry = (RuleImportTaskEntry) bundle.add(entry);
      if(RuleImportStatus.TC_CONFLICT.equals(entry.getStatus())) {
        // Without override, conflicting entries stay in conflict and are not completed. With
        // override, the importing side wins.
        if(overrideConflicts) {
          _controller.resolveImportConflict(entry, RuleImportSide.TC_IMPORTING, false);
          _controller.completeImport(entry);
        }
      } else {
        _controller.completeImport(entry);
      }
    }
  }

  private Iterable<RuleImportTaskEntry> queryRemainingEntries(RuleImportTask importTask) {
    return _controller.createImportTaskEntriesQuery(importTask)
                      .compareNotIn(RuleImportTaskEntry.STATUS_PROP.get(), RuleImportStatus.TF_FINALSTATUS.getTypeKeys())
                      .select();
  }
}
