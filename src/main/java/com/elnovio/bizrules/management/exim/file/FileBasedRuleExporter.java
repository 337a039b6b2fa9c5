/*
 * Exports rules into a single file through one RuleFileFormatSupport, which is created for the
 * given rule type when the exporter is constructed. Each save hook inherited from RuleExporter
 * hands its data to that support: the datamodel checksum, the per-rule checksums, the overall
 * metadata, and each rule's version graph. publishResult reads the serialized content back into
 * memory and stores it, with the support's file name, on the export task. The cleanup action
 * deletes the temporary content that these writes produced.
 */
package com.elnovio.bizrules.management.exim.file;

import com.google.common.io.ByteStreams;
import com.elnovio.bizrules.management.exim.DatamodelChecksum;
import com.elnovio.bizrules.management.exim.RuleExportCallback;
import com.elnovio.bizrules.management.exim.RuleExporter;
import com.elnovio.bizrules.management.exim.RuleMetadata;
import com.elnovio.bizrules.management.exim.validation.RuleChecksum;
import com.elnovio.bizrules.management.exim.validation.RuleVersionXmlChecksumCalculator;
import com.elnovio.bizrules.management.versiongraph.RuleVersionGraph;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;

import entity.KeyableBean;
import entity.RuleExportTask;

import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.IEntityType;
import gw.lang.Blob;
import gw.pl.persistence.core.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Export rules to a file.
 *
 * Write operations pass through {@link RuleFileFormatSupport}, whose temporary content
 * is removed by the cleanup action.
 *
 */
public class FileBasedRuleExporter extends RuleExporter {

    private final RuleFileFormatSupport _fileFormatSupport;
    private final RuleVersionXmlChecksumCalculator _ruleVersionXmlChecksumCalculator;

    public FileBasedRuleExporter(RuleExportCallback exportCallback, IEntityType ruleType) throws IOException {
        super(exportCallback);
        // initNew can throw IOException, which propagates out of the constructor, so no exporter
        // exists without a support.
        _fileFormatSupport = RuleFileFormatSupport.initNew(ruleType);
        _ruleVersionXmlChecksumCalculator = new RuleVersionXmlChecksumCalculator();
    }

    @Override
    protected BatchProcessAction createCleanupAction() {
        // The cleanup action returns this exporter's own support, so it deletes exactly the
        // temporary content written here; the field is final, so it is never null.
        return new DeleteTmpDirectoryAction() {
            @Override
            protected RuleFileFormatSupport getFileFormatSupport() {
                return _fileFormatSupport;
            }
        };
    }

    @Override
    protected void saveDatamodelChecksum(DatamodelChecksum modelChecksum) {
        _fileFormatSupport.writeDatamodelChecksum(modelChecksum);
    }

    @Override
    protected void saveRulesChecksum(Collection<RuleChecksum> checksums) {
        _fileFormatSupport.writeRulesChecksum(checksums);
    }

    @Override
    protected long getRuleChecksum(RuleVersionGraph<Key> versionGraph) {
        // The checksum is computed over the version XML using the iterator factory inherited from
        // the base class, the same way the importer computes it.
        return _ruleVersionXmlChecksumCalculator.calculateRuleChecksum(versionGraph, _iteratorFactory);
    }

    @Override
    protected void saveMetadata(Collection<RuleMetadata> metadata) {
        _fileFormatSupport.writeMetadata(metadata);
    }

    @Override
    protected void saveVersionGraph(String ruleId, RuleVersionGraph<Key> versionGraph, Consumer<KeyableBean> beanExportedCallback) {
        // The rule's versions are written through the support first, and the rule-level metadata
        // for the same graph is written after them.
        _fileFormatSupport.exportRuleVersions(ruleId, versionGraph, _iteratorFactory, beanExportedCallback);
        _fileFormatSupport.writeRuleMetadata(ruleId, versionGraph);
    }

    @Override
    protected void publishResult(RuleExportTask ruleExportTask) {
        // The base class's publishing runs first, and the file-specific name and data are then set
        // on the task.
        super.publishResult(ruleExportTask);
        byte [] data;
        // The whole serialized content is loaded into one byte array, so its size is bounded by
        // memory; the IOException is wrapped because this override declares no checked exceptions.
        try (InputStream in = _fileFormatSupport.readSerializedContent()){
            data = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ruleExportTask.setTargetName(_fileFormatSupport.getFileName());
        ruleExportTask.setData(new Blob(data));

        // Reports the stored byte count; for example, a 2048-byte array is logged as "data size:
        // 2048 bytes".
        BizRulesLoggerCategory.BIZRULES_EXPORT.info("Export completed for {}, data size: {} bytes", ruleExportTask.getTargetName(), data.length);
    }

}
