/*
 * Builds database queries that select rule versions, or rules joined to their versions, limited to
 * work-in-progress versions: those whose status is not approved, or that match the inherited
 * deployment restriction. Both query shapes share applyWorkInProgressToVersion, and rule-level
 * filters go through the inherited helpers.
 */
package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

import typekey.RuleStatus;

public class WorkInProgressQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

	public WorkInProgressQueryFactory(EntityTypeReference<R> ruleTypeRef) {
		super(ruleTypeRef);
	}

	/**
	 * Returns the Database Query for all Work in Progress versions of Rules
	 */
	public final Query<RuleVersion> createFilteredVersionQuery(FilterCriteria<RuleVersion> ruleVersionCriteria) {
		// No rule criteria are given here; the version criteria are applied afterwards to the same
		// query, and null criteria leave only the work-in-progress restriction.
		Query<RuleVersion> versionQuery = createVersionQuery(null);
		if (ruleVersionCriteria != null) {
			ruleVersionCriteria.apply(versionQuery);
		}
		return versionQuery;
	}

	@Override
	public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleCriteria) {
		Query<RuleVersion> versionQuery = Queries.createQuery(getRuleVersionType());

		applyWorkInProgressToVersion(versionQuery);
		joinToRuleAndAddFilterRestrictions(versionQuery, ruleCriteria);

		return versionQuery;
	}

	@Override
	public Query<R> createRuleQuery(FilterCriteria<R> ruleCriteria) {
		Query<R> ruleQuery = createRuleQuery();

		addRuleFilterRestrictions(ruleQuery, ruleCriteria);
		// The rule query is joined to its versions, so a rule matches through a linked
		// work-in-progress version.
		applyWorkInProgressToVersion(ruleQuery.join(getRuleLinkInfo()));

		return ruleQuery;
	}

	private void applyWorkInProgressToVersion(ISelectQueryBuilder<RuleVersion> versionQuery) {
		// Both conditions sit in one OR block, so a version qualifies when either holds; the
		// deployment restriction gets the OR builder so its condition lands inside that block.
		versionQuery.or(restriction -> {
			restriction.compare(RuleVersion.STATUS_PROP.get(), Relop.NotEquals, RuleStatus.TC_APPROVED);
			applyDeploymentRestriction(versionQuery, restriction);
		});
	}

	@Override
	public String getDisplayName() {
		return DisplayKey.get("BizRules.RulesPage.Query.WIP");
	}

}
