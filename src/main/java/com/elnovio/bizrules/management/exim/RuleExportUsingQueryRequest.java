/*
 * Export request built from a RuleVersion query that is never loaded in full. The constructor runs
 * the query once to reject an empty result, then finds the draft versions among its rows through a
 * subselect. insertEntries builds the task entries with one insert-select inside the database,
 * linking each selected version to the task.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.collect.ImmutableList;
import com.elnovio.pl.system.database.query.InsertSelectBuilder;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleExportTaskEntry;
import entity.RuleVersion;

import gw.api.database.IQueryBeanResult;
import gw.api.database.IQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Set;

import typekey.RuleStatus;

/**
 * A request to export the results of a {@link Query} of RuleVersions
 */
class RuleExportUsingQueryRequest<R extends Rule> extends AbstractRuleExportRequest<R> {

    private final Query<RuleVersion> _query;
    private final List<RuleExportRequest.ExcludedDraftInfo> _exclusions;

    public RuleExportUsingQueryRequest(
            BizRulesExportImportControllerImpl controller,
            Query<RuleVersion> query,
            EntityTypeReference<R> ruleSubtypeTypeReference) {
        super(controller, ruleSubtypeTypeReference);


        // select() runs the query just to check for rows. No matching versions raises a
        // user-facing error, and no request is created.
        if(query.select().isEmpty()){
            throw new UserDisplayableException(DisplayKey.get("BizRules.Export.NoRuleIsReadyToExport"));
        }
        _query = query;
        _exclusions = buildExclusions(queryDraftVersions());
    }

    private List<RuleVersion> queryDraftVersions() {
        // Drafts are found by a second query: versions with draft status whose ID is among the IDs
        // returned by _query. This way the original query's rows are never loaded just to filter
        // them.
        IQueryBeanResult<RuleVersion> draftVersions = Queries.createQuery(_controller.getVersionController().getRuleVersionType())
                .compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, RuleStatus.TC_DRAFT)
                .subselect(
                        RuleVersion.ID_PROP.get(), InOperation.CompareIn, _query,
                        RuleVersion.ID_PROP.get())
                .select();
        // Copying into an ImmutableList materializes the result, so later database changes do not
        // alter the exclusions.
        return ImmutableList.copyOf(draftVersions);
    }

    /**
     * {@return a list of excluded draft rule versions}
     */
    @Override
    public List<RuleExportRequest.ExcludedDraftInfo> getExclusions() {
        return _exclusions;
    }


    @Override
    protected int insertEntries(RuleExportTask task, Set<String> excludedRuleIds) {
        // Rows are read from RuleVersion and written as RuleExportTaskEntry rows in the same
        // statement, so no version entity is loaded in memory.
        InsertSelectBuilder insertSelectBuilder = new InsertSelectBuilder(
                RuleExportTaskEntry.TYPE.get(),
                RuleVersion.TYPE.get());
        IQueryBuilder sourceQuery = insertSelectBuilder.getSourceQuery();
        // The source is limited to version IDs returned by _query and to rules not in
        // excludedRuleIds. As a result, an excluded rule loses all of its versions, drafts and
        // non-drafts alike.
        sourceQuery
                .subselect(
                        RuleVersion.ID_PROP.get(), InOperation.CompareIn, _query,
                        RuleVersion.ID_PROP.get())
                .compareNotIn(RuleVersion.GLOBALRULEID_PROP.get(), excludedRuleIds);
        // Returns the count that execute reports for the insert-select. Each row links the given
        // task to one selected rule version.
        return insertSelectBuilder
                // result column: task ID (same for all entries)
                .mapColumn(RuleExportTaskEntry.TASK_PROP.get(), task.getID())
                // result column: rule version ID
                .mapColumn(RuleExportTaskEntry.RULEVERSION_PROP.get(), sourceQuery.getColumnRef(RuleVersion.ID_PROP.get()))
                .execute();
    }
}
