package com.elnovio.bizrules.management.exim;

import com.elnovio.pl.system.database.query.UpdateBuilder;
import com.elnovio.pl.system.dependency.PLDependencies;

import entity.DeployedRuleTag;
import entity.RuleImportAuditRecord;

import gw.api.database.ISimpleQueryBuilder;
import gw.api.database.Relop;
import gw.bizrules.BizRulesLoggerCategory;
import gw.pl.persistence.core.Bundle;
import gw.transaction.AbstractBundleTransactionCallback;
import gw.transaction.BundleTransactionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundle callback that collects the global rule IDs imported in one bundle. After that bundle is
 * written, it clears the importing flag on their deployed tags and stamps their audit records.
 */
class ImportCompletionTransactionCallback extends AbstractBundleTransactionCallback {

    private final BizRulesExportImportControllerInternal _controller;
    private final List<String> _importedRuleIds;

    /**
     * A private constructor is used to force the usage of getOrCreate().
     */
    private ImportCompletionTransactionCallback(BizRulesExportImportControllerInternal controller){
        _importedRuleIds = new ArrayList<>();
        _controller = controller;
    }

    /**
     * Gets the existing callback instance on the specified bundle for the given controller, or creates one if it
     * doesn't exist yet. Ensures that only one callback per controller is registered on a given bundle.
     *
     * @param bundle The bundle to get or create the transaction callback
     * @param controller The export import controller
     * @return The transaction callback that has been registered with the bundle and to which IDs can be added
     */
    public static ImportCompletionTransactionCallback getOrCreate(Bundle bundle,
                                                                  BizRulesExportImportControllerInternal controller){
        // A callback already registered for the same controller is reused, compared by identity.
        // IDs added across many calls then share one pair of bulk updates per bundle instead of
        // one pair per call.
        for(BundleTransactionCallback callback : bundle.getBundleTransactionCallbacks()){
            if(callback instanceof ImportCompletionTransactionCallback){
                ImportCompletionTransactionCallback importCallback = (ImportCompletionTransactionCallback) callback;
                if(importCallback._controller == controller){
                    return importCallback;
                }
            }
        }

        ImportCompletionTransactionCallback callback = new ImportCompletionTransactionCallback(controller);
        bundle.addBundleTransactionCallback(callback);
        return callback;
    }

    public void addGlobalRuleId(String id){
        // Duplicates are not filtered; a repeated ID only repeats a value in the IN lists of the
        // updates.
        _importedRuleIds.add(id);
    }

    @Override
    public void afterWriteToDatabase(Bundle bundle){
        super.afterWriteToDatabase(bundle);
        // Both updates are bulk statements that match database rows, not bundle beans. They run
        // only after the bundle's rows are written so they can see them.
        int deploymentTagsUpdated = completeImportForDeploymentTags();
        int auditRecordsUpdated = updateAuditRecords();

        BizRulesLoggerCategory.BIZRULES_IMPORT.trace("Deployment tags updated: {}, Import Audit Records updated: {}",
                deploymentTagsUpdated, auditRecordsUpdated);
    }

    /**
     * Sets the 'Importing' property on the importing DeployedRuleTags of the imported rules to false, signaling
     * that import is complete
     *
     * @return The number of DeployedRuleTags updated.
     */
    private int completeImportForDeploymentTags(){
        return new UpdateBuilder(_controller.getVersionController().createDeployedRuleTagQuery(_importedRuleIds, true))
                        .set(DeployedRuleTag.IMPORTING_PROP.get(), false)
                        .execute();
    }

    /**
     * Sets the 'importTime' and 'importUserName' properties on the Audit records without an import time for the
     * rules that were imported.
     *
     * @return The number of Audit records updated.
     */
    private int updateAuditRecords(){
        UpdateBuilder updateBuilder = new UpdateBuilder(RuleImportAuditRecord.TYPE.get());
        ISimpleQueryBuilder<?> query = updateBuilder.getQuery();
        query.compareIn(RuleImportAuditRecord.GLOBALRULEID_PROP.get(), _importedRuleIds);
        // Only records with no import time yet are stamped, so records that already carry an
        // import time keep their time and user.
        query.compare(RuleImportAuditRecord.IMPORTTIME_PROP.get(), Relop.Equals, null);
        return updateBuilder
                .set(RuleImportAuditRecord.IMPORTTIME_PROP.get(), PLDependencies.getSystemClock().getDateTime())
                .set(RuleImportAuditRecord.IMPORTUSERNAME_PROP.get(),
                        _controller.getVersionController().getCurrentUserName())
                .execute();
    }

}
