package com.elnovio.bizrules.management.queries;

import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.DeployedRuleTag;
import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.ISimpleQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.database.Restriction;
import gw.api.database.Table;
import gw.bizrules.management.BizRulesVersionController;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Abstract implementation of the {@link RuleQueryFactory} interface.  This class applies the rule filter to the rules query.
 * @param <R> The leaf-level @RuleEntity class
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AbstractQueryFactory<R extends Rule> implements RuleQueryFactory<R> {

  // Resolved once from the reference at construction; every query this factory builds uses this
  // leaf rule type.
  private final IEntityType _ruleType;

  protected AbstractQueryFactory(EntityTypeReference<R> ruleTypeRef) {
    _ruleType = ruleTypeRef.get();
  }

  @Override
  public final Query<RuleVersion> createQuery(BizRulesVersionController controller, FilterCriteria<R> ruleFilterCriteria, FilterCriteria<RuleVersion> versionFilterCriteria) {
    // The version criteria are applied after the factory's own restrictions and rule filter. A
    // null version criteria adds nothing.
    Query<RuleVersion> versionQuery = createVersionQuery(ruleFilterCriteria);
    if (versionFilterCriteria != null) {
      versionFilterCriteria.apply(versionQuery);
    }
    return versionQuery;
  }

  /**
   * Adds the rule filter restrictions to the rules query.
   * @param rulesQuery The query to add the restrictions to
   * @param filterCriteria The criteria to apply the restrictions from
   */
  protected final void addRuleFilterRestrictions( ISelectQueryBuilder<R> rulesQuery, FilterCriteria<R> filterCriteria ) {
    // Null criteria means no rule filtering, so every subclass can pass its argument straight
    // through.
    if( filterCriteria != null ) {
      filterCriteria.apply( rulesQuery );
    }
  }

  /**
   * Adds the deployment restrictions for the head version to the given restriction.
   * @param versionQuery The version query to apply the restrictions to
   * @param restriction The restriction container to add to
   */
  protected void applyDeploymentRestriction(ISelectQueryBuilder<RuleVersion> versionQuery, Restriction<RuleVersion> restriction) {
    // Join to the head version to compare against the deployed version
    ILinkPropertyInfo headVersionLinkInfo = getHeadVersionLinkInfo();
    // The join to the head version is added to versionQuery in both branches below.
    Table<RuleVersion> headJoinTable = versionQuery.join(headVersionLinkInfo);

    // Need to handle a case where headVersion != deployedVersion and deployedVersion is null
    if (isDeploymentEnabled()) {
      ILinkPropertyInfo deployedVersionLinkInfo = getDeployedVersionLinkInfo();
      // Both comparisons go into the caller's restriction, so the caller decides whether they
      // combine as AND or OR. ActiveRulesQueryFactory passes an OR block.
      restriction.compare(
              headJoinTable.getColumnRef(headVersionLinkInfo),
              Relop.NotEquals,
              headJoinTable.getColumnRef(deployedVersionLinkInfo));
      // Needed because the NotEquals comparison above is never true in SQL when the deployed link
      // is NULL. Without it, a rule whose head was never deployed would not match.
      restriction.compare(
              headJoinTable.getColumnRef(deployedVersionLinkInfo),
              Relop.Equals,
              null);
    } else {
      // Old behavior
      addDeployedFilter(restriction, false);
    }
  }

  /**
   * Adds a subselect to remove/retain rules which are not in the deployed rule tags.
   * The subselect does NOT include importing tags in the query.
   * @param versionQuery The query to add the subselect to
   * @param include Should deployed rules be included or excluded? True means include only deployed rules.
   * @return the query for ease of use
   */
  protected ISimpleQueryBuilder<RuleVersion> addDeployedFilter(ISimpleQueryBuilder<RuleVersion> versionQuery, boolean include) {
    return addDeployedFilter(versionQuery, null, include);
  }

  /**
   * Adds a subselect to remove/retain rules which are not in the deployed rule tags with the optional deployed id.
   * The subselect does NOT include importing tags in the query.
   * @param versionQuery The query to add the subselect to
   * @param matchDeploymentId an optional id to check the deployed tags against; if not provided all tags are checked for
   *                          any match
   * @param include Should deployed rules be included or excluded? True means include only deployed rules.
   * @return the query for ease of use
   */
  protected ISimpleQueryBuilder<RuleVersion> addDeployedFilter(ISimpleQueryBuilder<RuleVersion> versionQuery,
                                                              String matchDeploymentId,
                                                              boolean include) {
    // Build query to check for a deployed rule tags.  Do not include importing tags.
    InOperation includeExcludeOp = include ? InOperation.CompareIn : InOperation.CompareNotIn;
    // Only non-importing tags count, so tags written while an import is in progress never mark a
    // version as deployed.
    Query<DeployedRuleTag> tagQuery = Queries.createQuery(DeployedRuleTag.TYPE.get());
    tagQuery.compare(DeployedRuleTag.IMPORTING_PROP.get(), Relop.Equals, false);
    // A null id matches tags from any deployment. A non-null id limits the match to tags of that
    // deployment.
    if(matchDeploymentId != null) {
      tagQuery.compare(DeployedRuleTag.DEPLOYMENTID_PROP.get(), Relop.Equals, matchDeploymentId);
    }

    // Check for the rule version in the tag query
    versionQuery.subselect(RuleVersion.ID_PROP.get(), includeExcludeOp, tagQuery, DeployedRuleTag.RULEVERSION_PROP.get())
            // when we find a matching rule, we need to only consider version in the tag query that match the globalrule
            // of the outer query. otherwise all versions of a global deployed rule can match regardless of which version
            // is actually deployed
            .compare(DeployedRuleTag.GLOBALRULEID_PROP.get(),
                    Relop.Equals,
                    versionQuery.getColumnRef(RuleVersion.GLOBALRULEID_PROP.get()));

    // The same builder is returned, so callers can chain further restrictions.
    return versionQuery;
  }

  /**
   * Joins the {@link RuleVersion} query with the {@link Rule} entity and applies the filter criteria to that rule.
   * @param query The version query to join the rules to.
   * @param filterCriteria The criteria to restrict the rules by
   */
  protected final void joinToRuleAndAddFilterRestrictions(Query<RuleVersion> query, FilterCriteria<R> filterCriteria) {
    // The cast to the leaf rule type lets the filter criteria reference properties defined on R
    // rather than only on Rule.
    Table ruleTable = query.join(getRuleLinkInfo()).cast(getRuleType());
    addRuleFilterRestrictions(ruleTable, filterCriteria);
  }

  protected final boolean isDeploymentEnabled() {
    // Read from the controller each time a query is built, not cached at construction. A change to
    // the deployment setting therefore affects later queries.
    return getVersionController().isDeploymentEnabled();
  }

  protected static BizRulesVersionControllerInternal getVersionController() {
    return BizRulesDependencies.getBizRulesVersionController();
  }

  protected final Query<R> createRuleQuery() {
    return Queries.createQuery(getRuleType());
  }

  protected final Query<RuleVersion> createRuleVersionQuery() {
    return Queries.createQuery(getRuleVersionType());
  }

  protected final IEntityType getRuleType() {
    return _ruleType;
  }

  protected final IEntityType getRuleHeadType() {
    return getVersionController().getRuleHeadType();
  }

  protected final IEntityType getRuleVersionType() {
    return getVersionController().getRuleVersionType();
  }

  protected final ILinkPropertyInfo getRuleLinkInfo() {
    return getVersionController().getRuleLinkInfo();
  }

  protected final ILinkPropertyInfo getHeadVersionLinkInfo() {
    return getVersionController().getHeadVersionLinkInfo();
  }

  protected final ILinkPropertyInfo getDeployedVersionLinkInfo() {
    return getVersionController().getDeployedVersionLinkInfo();
  }

  @Override
  public boolean equals(Object other) {
    if( this == other ) {
      return true;
    }
    // Two factories of the same class are equal when they query the same rule type. Subclasses with
    // fields call this first and then compare their own fields.
    if( other == null || getClass() != other.getClass() ) {
      return false;
    }
    return _ruleType.equals(((AbstractQueryFactory<?>) other)._ruleType);
  }

  @Override
  public int hashCode() {
    // Consistent with equals: equal factories share a class and so share this hash.
    return getClass().hashCode();
  }

}
