/*
 * Builds queries for rules that count as active: the rule is available to run, or the deployment
 * check in applyDeploymentRestriction matches its head version. The version query and the rule
 * query both feed the same OR group, one reached from the version side and one from the rule side.
 */
package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.database.Table;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Query factory for active rules.
 * @param <R> The leaf-level @RuleEntity class
 */
public class ActiveRulesQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {
  public ActiveRulesQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<RuleVersion> versionQuery = Queries.createQuery(getRuleVersionType());
    // The join is cast to the leaf rule type so that the availability column and the rule filter
    // resolve against R.
    Table ruleJoinTable = versionQuery.join(getRuleLinkInfo()).cast(getRuleType());

    applyActiveToVersion(versionQuery, ruleJoinTable);

    addRuleFilterRestrictions(ruleJoinTable, ruleFilterCriteria);

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = Queries.createQuery(getRuleType());

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    // The rule query itself is passed as the column source, so the availability test reads the
    // rule's own column while the deployment test joins from the version side.
    applyActiveToVersion(ruleQuery.join(getRuleLinkInfo()), ruleQuery);

    return ruleQuery;
  }

  private void applyActiveToVersion(ISelectQueryBuilder<RuleVersion> versionQuery, ISelectQueryBuilder ruleQuery) {
    // Each compare inside this lambda is OR'd, so a row qualifies when the rule is available to
    // run or any deployment condition holds.
    versionQuery.or( given -> {
      given.compare(ruleQuery.getColumnRef(Rule.AVAILABLETORUN_PROP.get()), Relop.Equals, true);

      applyDeploymentRestriction(versionQuery, given);
    } );
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.Active");
  }
}
