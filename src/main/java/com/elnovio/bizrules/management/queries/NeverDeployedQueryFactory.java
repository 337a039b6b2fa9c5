/*
 * Builds queries for rules that have never been deployed, reached from either the version side or
 * the rule side. With deployment enabled, the head's deployed-version link must be null; otherwise
 * no non-importing deployed tag may exist for the rule's global rule id.
 */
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
 * Query factory for all rules that have never been deployed.
 * @param <R> The leaf-level @RuleEntity class
 */
public class NeverDeployedQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {
  public NeverDeployedQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    super(ruleTypeRef);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    // This is the same version-type query that createRuleVersionQuery returns.
    Query<RuleVersion> versionQuery = Queries.createQuery(getRuleVersionType());

    applyNeverDeployedToVersion(versionQuery);

    joinToRuleAndAddFilterRestrictions(versionQuery, ruleFilterCriteria);

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    // The rule filter is already on the query, so the never-deployed check only narrows the joined
    // versions.
    applyNeverDeployedToVersion(ruleQuery.join(getRuleLinkInfo()));

    return ruleQuery;
  }

  private void applyNeverDeployedToVersion(ISelectQueryBuilder<RuleVersion> versionQuery) {
    // The head join is needed so the deployed-version column is read from the head record, not
    // from the version row.
    Table<RuleVersion> headJoinTable = versionQuery.join(getHeadVersionLinkInfo());

    // If deployment is enabled, check that the deployed version is null
    if (isDeploymentEnabled()) {
      // A null deployed link on the head means no version of this rule has been deployed.
      versionQuery.compare(
              headJoinTable.getColumnRef(getDeployedVersionLinkInfo()),
              Relop.Equals,
              null);
    } else {
      // Base the check on the globalrule not the ruleversion
      Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
      // Importing tags are skipped, so a rule whose only tags are importing ones still counts as
      // never deployed.
      tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
      // The match is by global rule id, so one deployed version excludes every version of that
      // rule; if version 2 was deployed and version 3 is head, version 3 is excluded too.
      versionQuery.subselect(RuleVersion.GLOBALRULEID_PROP.get(),
              InOperation.CompareNotIn,
              tagQuery,
              DeployedRuleTag.GLOBALRULEID_PROP.get());
    }
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.NeverDeployed");
  }
}
