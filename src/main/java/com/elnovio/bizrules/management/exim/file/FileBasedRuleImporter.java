/*
 * Imports rules from an uploaded file. The prepare action extracts the given stream, or the task's
 * stored data when no stream is given, into a RuleFileFormatSupport and assigns it to a mutable
 * field. Every load hook, importAll and importDelta then read through that field, so they need the
 * prepare action to have run first. importAll passes no version filter, while importDelta passes
 * only the new version ids plus the deployed tag UUIDs. Cleanup deletes the extracted content and
 * skips the deletion when nothing was extracted.
 */
package com.elnovio.bizrules.management.exim.file;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.exim.DatamodelChecksum;
import com.elnovio.bizrules.management.exim.RuleImportCallback;
import com.elnovio.bizrules.management.exim.RuleImporter;
import com.elnovio.bizrules.management.exim.RuleMetadata;
import com.elnovio.bizrules.management.exim.validation.RuleChecksum;
import com.elnovio.bizrules.management.exim.validation.RuleVersionXmlChecksumCalculator;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.bizrules.management.versiongraph.RuleVersionNode;
import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;

import entity.RuleImportTask;

import gw.api.locale.DisplayKey;
import gw.api.profiler.ProfilerTag;
import gw.bizrules.BizRulesLoggerCategory;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Import rules using the data saved in an imported file.
 *
 * Provided {@link InputStream} is extracted before processing.
 *
 */
public class FileBasedRuleImporter extends RuleImporter<Void> {

    /**
     * This field is not final; it stays null until ExtractRulesAction assigns it.
     */
    private RuleFileFormatSupport _fileFormatSupport;
    private final RuleVersionXmlChecksumCalculator _ruleVersionXmlChecksumCalculator = new RuleVersionXmlChecksumCalculator();


    /**
     * Nothing file-related happens here; the support is created later by the prepare action.
     */
    public FileBasedRuleImporter(RuleImportCallback importCallback) throws IOException {
        super(importCallback);
    }

    @Override
    protected BatchProcessAction createPrepareAction(InputStream inputStream) {
        // The stream may be null, in which case the action falls back to the data stored on the
        // import task.
        return new ExtractRulesAction(inputStream);
    }

    @Override
    protected BatchProcessAction createCleanupAction() {
        // The field is read when the action runs, not when it is created, so the action sees the
        // support that the prepare action assigned later, or null.
        return new DeleteTmpDirectoryAction() {
            @Override
            protected RuleFileFormatSupport getFileFormatSupport() {
                return _fileFormatSupport;
            }
        };
    }

    @Override
    protected DatamodelChecksum loadDatamodelChecksum() {
        return _fileFormatSupport.readDatamodelChecksum();
    }

    @Override
    protected Collection<RuleChecksum> loadRuleChecksums() {
        return _fileFormatSupport.readRulesChecksum();
    }

    @Override
    protected long getRuleChecksum(RuleVersionGraph<Key> versionGraph) {
        return _ruleVersionXmlChecksumCalculator.calculateRuleChecksum(versionGraph, _iteratorFactory);
    }

    @Override
    protected Collection<RuleMetadata> loadRemoteRuleMetadata() {
        return _fileFormatSupport.readMetadata();
    }

    @Override
    protected RuleVersionGraph<Void> loadRemoteVersionGraph(String ruleId, String headId) {
        // The graph is read from the extracted file for the given rule and head version; its nodes
        // carry no payload.
        return _fileFormatSupport.readRuleMetadata(ruleId, headId);
    }

    @Override
    protected void importAll(Bundle bundle, String ruleId, String headVersionId) {
        BizRulesLoggerCategory.BIZRULES_IMPORT.trace("Rule {}, head {}: importing all versions.", ruleId, headVersionId);
        final BizRulesVersionControllerInternal versionController = _importCallback.getExportImportController().getVersionController();

        // Optional.empty() passes no id filter to the support, which matches the "all versions"
        // trace above.
        _fileFormatSupport.importRuleVersions(versionController.getRuleLinkInfo(), bundle, ruleId, Optional.empty());
    }

    @Override
    protected void importDelta(Bundle bundle, String ruleId, RuleVersionGraph<Void> remoteVersionGraph, Set<String> existingVersionsFooters,
                               Set<String> deployedRuleTagsUUIDsToImport) {
        Set<String> versionPublicIdsToImport = new HashSet<>();
        // Collects the id of every node that the remote graph reports as a descendant of the
        // versions that already exist locally.
        for(RuleVersionNode<Void> newRoot: remoteVersionGraph.findAllDescendantVersionsById(existingVersionsFooters)) {
            versionPublicIdsToImport.add(newRoot.getId());
        }
        BizRulesLoggerCategory.BIZRULES_IMPORT.trace("Rule {}, head {}: importing {} new versions, {} new deployed rule tags", ruleId, remoteVersionGraph.getHead().getId(), versionPublicIdsToImport.size(), deployedRuleTagsUUIDsToImport);

        //Append deployed tag ids to the version ids to import
        versionPublicIdsToImport.addAll(deployedRuleTagsUUIDsToImport);

        final BizRulesVersionControllerInternal versionController = _importCallback.getExportImportController().getVersionController();

        // Version ids and tag UUIDs travel in one set, so any value present in both is passed only
        // once.
        _fileFormatSupport.importRuleVersions(versionController.getRuleLinkInfo(), bundle, ruleId, Optional.of(versionPublicIdsToImport));
    }

    private class ExtractRulesAction implements BatchProcessAction {

        private final InputStream _input;

        ExtractRulesAction(InputStream input) {
            _input = input;
        }

        @Override
        public void act() {
            // A new bundle is opened so that the import task can be loaded from the database even
            // when only its stored data is used.
            Transaction.runWithNewBundle(bundle -> {
                final RuleImportTask task = loadRuleImportTask(bundle);
                // The try block closes whichever stream is chosen, including a stream the caller
                // passed in.
                try (InputStream in = _input == null ? task.getData().toInputStream() : _input){
                    // Assigns the enclosing importer's field, which the later load and import
                    // steps read.
                    _fileFormatSupport = RuleFileFormatSupport.extractFrom(in);
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            });
        }

        @Override
        public String getDescription() {
            return DisplayKey.get("BizRules.Import.Action.ExtractingFromFile");
        }

        @Override
        public ProfilerTag getProfilerTag() {
            return BizRuleProfilerTag.EXTRACT_RULES_FROM_FILE;
        }
    }

}
