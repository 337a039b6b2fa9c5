/*
 * A batch step that deletes the temporary content of a RuleFileFormatSupport supplied by the
 * subclass, and reports a localized description and a profiler tag for that step.
 */
package com.elnovio.bizrules.management.exim.file;

import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;
import com.elnovio.pl.system.batchprocessing.BatchProcessAction;

import gw.api.locale.DisplayKey;
import gw.api.profiler.ProfilerTag;

abstract class DeleteTmpDirectoryAction implements BatchProcessAction {

    @Override
    public void act() {
        RuleFileFormatSupport fileFormatSupport = getFileFormatSupport();
        // The support can still be null here, for example in the importer when extraction never
        // ran, so cleanup then does nothing.
        if(fileFormatSupport !=null) {
            fileFormatSupport.deleteContent();
        }
    }

    protected abstract RuleFileFormatSupport getFileFormatSupport();

    @Override
    public String getDescription() {
        return DisplayKey.get("BizRules.ExportImport.Action.DeleteTmpDirectory");
    }

    @Override
    public ProfilerTag getProfilerTag() {
        return BizRuleProfilerTag.DELETE_TMP_DIRECTORY;
    }
}
