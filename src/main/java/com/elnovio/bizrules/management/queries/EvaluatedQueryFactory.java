package com.elnovio.bizrules.management.queries;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Query;
import gw.api.database.Relop;
import gw.api.locale.DisplayKey;
import gw.bizrules.management.FilterCriteria;
import gw.bizrules.management.RuleQueryFactory;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Objects;

/**
 * Query factory for the rule versions that are evaluated: the deployed versions if deployment is enabled,
 * otherwise the head versions.
 * @param <R> The leaf-level @RuleEntity class
 */
@SuppressWarnings("unused")
public class EvaluatedQueryFactory<R extends Rule> extends AbstractQueryFactory<R> {

  /**
   * Create a factory for all rules available to run.
   * @param ruleTypeRef The EntityTypeReference for a rule of type R
   * @return the factory instance
   */
  public static <R extends Rule> RuleQueryFactory<R> create(EntityTypeReference<R> ruleTypeRef) {
    // Passing true adds AVAILABLETORUN = true to the base rule query.
    return new EvaluatedQueryFactory<>(ruleTypeRef, true);
  }

  /**
   * Create a factory for all rules, including those not available to run.
   * @param ruleTypeRef The EntityTypeReference for a rule of type R
   * @return the factory instance
   */
  public static <R extends Rule> RuleQueryFactory<R> createIncludingUnavailableRules(EntityTypeReference<R> ruleTypeRef) {
    return new EvaluatedQueryFactory<>(ruleTypeRef, false);
  }

  private final boolean _excludeUnavailable;

  private EvaluatedQueryFactory(EntityTypeReference<R> ruleTypeRef, boolean excludeUnavailable) {
    super(ruleTypeRef);
    _excludeUnavailable = excludeUnavailable;
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    // Create the base rule query without any sub-selects
    Query<R> ruleQuery = getBaseRuleQuery(ruleFilterCriteria);

    Query<RuleVersion> versionQuery = createRuleVersionQuery();
    // Deployment is enabled: only the versions referenced by the deployed link are kept. Otherwise
    // only the head versions are kept. The setting is read when the query is built.
    versionQuery.subselect(RuleVersion.ID_PROP.get(),
            InOperation.CompareIn,
            isDeploymentEnabled() ? getDeployedVersionLinkInfo() : getHeadVersionLinkInfo());

    // Links the versions to the filtered rules query
    versionQuery.subselect(getRuleLinkInfo(), InOperation.CompareIn, ruleQuery, Rule.ID_PROP.get());

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = getBaseRuleQuery(ruleFilterCriteria);

    ISelectQueryBuilder versionQuery = ruleQuery.join(getRuleLinkInfo());
    // Same version selection as createVersionQuery, applied through a join from the rule side.
    versionQuery.subselect(RuleVersion.ID_PROP.get(), InOperation.CompareIn, isDeploymentEnabled() ? getDeployedVersionLinkInfo() : getHeadVersionLinkInfo());

    return ruleQuery;
  }

  private Query<R> getBaseRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();
    // Both query shapes share this, so the availability and filter rules apply identically to rule
    // and version queries.
    if (_excludeUnavailable) {
      ruleQuery.compare(Rule.AVAILABLETORUN_PROP.get(), Relop.Equals, true);
    }

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    return ruleQuery;
  }

  @Override
  public boolean equals(Object other) {
    if( !super.equals(other) ) {
      return false;
    }
    // super.equals has already returned false unless both objects are of the same class, so this
    // cast cannot fail.
    EvaluatedQueryFactory<?> that = (EvaluatedQueryFactory<?>) other;
    if( _excludeUnavailable != that._excludeUnavailable ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Includes the flag so the hash stays consistent with equals.
    return Objects.hash(super.hashCode(), _excludeUnavailable);
  }

  @Override
  public String getDisplayName() {
    return DisplayKey.get("BizRules.RulesPage.Query.Enabled");
  }
}
