package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

import typekey.RuleStatus;

/**
 * Query factory for finding all rules that are not currently being worked on.  A rule that is in the process of being
 * modified will have a status not equal to 'approved'.
 * @param <R> The leaf-level @RuleEntity class
 */
public class NoWorkInProgressQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {
  public NoWorkInProgressQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  /**
   * Return a query of rule versions with no work in progress, filtered by the given version criteria.
   * @param ruleVersionFilterCriteria the filter criteria to apply to the rule versions
   * @return the filtered query with criteria as well as a nowip condition
   */
  public final Query<RuleVersion> createFilteredVersionQuery(FilterCriteria<RuleVersion> ruleVersionFilterCriteria) {
    // Null rule criteria adds no rule filter. The version criteria is applied afterwards, on top
    // of the no-work-in-progress restriction.
    Query<RuleVersion> versionQuery = createVersionQuery(null);

    if (ruleVersionFilterCriteria != null) {
      ruleVersionFilterCriteria.apply(versionQuery);
    }

    return versionQuery;
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<RuleVersion> versionQuery = createRuleVersionQuery();
    applyNoWorkInProgressToVersion(versionQuery);
    joinToRuleAndAddFilterRestrictions(versionQuery, ruleFilterCriteria);
    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    applyNoWorkInProgressToVersion(ruleQuery.join(getRuleLinkInfo()));

    return ruleQuery;
  }

  private void applyNoWorkInProgressToVersion(ISelectQueryBuilder<RuleVersion> versionQuery) {
    versionQuery.join(getHeadVersionLinkInfo());

    // Must be approved and deployed without further modification.
    versionQuery.compare(RuleVersion.STATUS_PROP.get(), Relop.Equals, RuleStatus.TC_APPROVED);
    // With deployment enabled, the tag must belong to the controller's current deployment id.
    // Otherwise a non-importing tag from any deployment is enough.
    if (isDeploymentEnabled()) {
      // Must be deployed under the current deployment id
      addDeployedFilter(versionQuery, (String) getVersionController().getDeploymentId().get(), true);
    } else {
      // true keeps only versions found in a deployed tag. Combined with the approved check, the
      // result is versions that are approved and deployed.
      addDeployedFilter(versionQuery, true);
    }
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.NoWIP");
  }
}
