/*
 * Export request built from an explicit list of rule versions. The constructor rejects an empty
 * list, keeps an immutable copy of it, and works out the draft exclusions once. insertEntries
 * later bulk-inserts entries for the listed versions whose rule is not excluded.
 */
package com.elnovio.bizrules.management.exim;

import com.google.common.collect.ImmutableList;
import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.Rule;
import entity.RuleExportTask;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.bizrules.management.RuleExportRequest;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleStatus;

/**
 * A request to export a list of rule versions
 */
class RuleExportUsingListRequest<R extends Rule> extends AbstractRuleExportRequest<R> {

    private final List<RuleVersion> _list;
    private final List<RuleExportRequest.ExcludedDraftInfo> _exclusions;

    public RuleExportUsingListRequest(
            BizRulesExportImportControllerImpl controller,
            EntityTypeReference<R> ruleSubtypeTypeReference,
            List<RuleVersion> list) {
        super(controller, ruleSubtypeTypeReference);

        // An empty selection fails here with a user-facing message, before anything is copied or
        // checked for drafts.
        if (list.isEmpty()){
            throw new UserDisplayableException(DisplayKey.get("BizRules.Export.NoRuleIsSelectedToExport"));
        }

        // Because this is a copy, later changes to the caller's list do not affect the request.
        // Guava's copyOf also rejects null elements.
        _list = ImmutableList.copyOf(list);
        _exclusions = buildExclusions(getDraftVersions());
    }

    /**
     * Versions are marked as drafts only by their TC_DRAFT status. This filter runs over the
     * copied list, in list order.
     */
    private List<RuleVersion> getDraftVersions() {
        return _list.stream()
                .filter(v -> v.getStatus().equals(RuleStatus.TC_DRAFT))
                .collect(Collectors.toList());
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
        // Versions are filtered by global rule id, so excluding a rule drops every listed version
        // of it. For example, versions A1, A2 and B1 with {A} excluded leave only B1.
        List<RuleVersion> versionsToInsert = _list.stream()
                .filter(v -> !excludedRuleIds.contains(v.getGlobalRuleID()))
                .collect(Collectors.toList());
        return bulkInsertExportEntries(task, versionsToInsert);
    }

}
