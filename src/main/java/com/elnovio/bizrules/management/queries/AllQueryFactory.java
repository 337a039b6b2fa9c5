/*
 * Builds queries that keep only each rule's head version, with the caller's rule filter applied
 * through a join to the rule.
 */
package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.InOperation;
import gw.api.database.Query;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Query factory for all rules.
 * @param <R> The leaf-level @RuleEntity class
 */
public class AllQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {
  public AllQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<RuleVersion> versionQuery = createRuleVersionQuery();
    // Restricts version IDs to those referenced through the head version link, which drops older
    // versions; for a rule with versions 1 to 3 and head 3, only version 3 remains.
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, getHeadVersionLinkInfo());

    joinToRuleAndAddFilterRestrictions(versionQuery, ruleFilterCriteria);

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    // The same head-version restriction is applied from the rule side through the rule link join,
    // after the rule filter has already narrowed the rules.
    ruleQuery.join(getRuleLinkInfo()).subselect(
            RuleVersion.ID_PROP.get(),
            InOperation.CompareIn,
            getHeadVersionLinkInfo());

    return ruleQuery;
  }


  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.All");
  }
}
