package com.elnovio.bizrules.management.queries;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.database.Table;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Query factory for all rules that have been deployed at least once.
 * @param <R> The leaf-level @RuleEntity class
 */
public class DeployedAtLeastOnceQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {
  public DeployedAtLeastOnceQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<RuleVersion> versionQuery = createRuleVersionQuery();

    applyDeployedAtLeastOnceToVersion(versionQuery);

    joinToRuleAndAddFilterRestrictions(versionQuery, ruleFilterCriteria);

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    applyDeployedAtLeastOnceToVersion(ruleQuery.join(getRuleLinkInfo()));

    return ruleQuery;
  }

  private void applyDeployedAtLeastOnceToVersion(ISelectQueryBuilder versionQuery) {
    // The deployed version link is read from the joined head, so the check is made per rule and
    // not per version row.
    Table<RuleVersion> headJoinTable = versionQuery.join(getHeadVersionLinkInfo());

    // If deployment is enabled, check if deployed version is not null
    // If the older deployment mechanism, then check for deployed tags for the version
    if (isDeploymentEnabled()) {
      // With deployment enabled, a rule has been deployed at least once when its head has a
      // non-null deployed version link.
      versionQuery.compare(
              headJoinTable.getColumnRef(getDeployedVersionLinkInfo()),
              Relop.NotEquals,
              null);
    } else {
      // Base the deployment check on the globalrule not the ruleversion
      Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
      tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
      // Matching on the global rule id means a rule counts as deployed if any of its versions
      // appears in a non-importing tag, not only this version.
      versionQuery.subselect(RuleVersion.GLOBALRULEID_PROP.get(),
              InOperation.CompareIn,
              tagQuery,
              DeployedRuleTag.GLOBALRULEID_PROP.get());
    }
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.DeployedAtLeastOnce");
  }
}
