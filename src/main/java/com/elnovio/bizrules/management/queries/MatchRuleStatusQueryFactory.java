package com.elnovio.bizrules.management.queries;

import com.google.common.collect.ImmutableSet;

import entity.Rule;
import entity.RuleVersion;

import gw.api.database.ISelectQueryBuilder;
import gw.api.database.InOperation;
import gw.api.database.Queries;
import gw.api.database.Query;
import gw.bizrules.management.FilterCriteria;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import typekey.RuleStatus;

/**
 * Query factory for rules with specific statuses.
 * @param <R> The leaf-level @RuleEntity class
 */
public class MatchRuleStatusQueryFactory<R extends Rule> extends AbstractQueryFactory<R>{
  private final boolean _excludeDeployed;
  private final Set<RuleStatus> _matchStatusSet;

  public MatchRuleStatusQueryFactory(EntityTypeReference<R> ruleTypeRef, RuleStatus... matchStatus) {
    // Defaults to excluding deployed versions.
    this(ruleTypeRef, true, matchStatus);
  }

  public MatchRuleStatusQueryFactory(EntityTypeReference<R> ruleTypeRef, boolean excludeDeployed, RuleStatus... matchStatus) {
    super(ruleTypeRef);
    _excludeDeployed = excludeDeployed;
    // ImmutableSet.copyOf drops duplicate statuses and keeps first-seen order. It throws on a null
    // element.
    _matchStatusSet = ImmutableSet.copyOf(matchStatus);
  }

  @Override
  public Query<RuleVersion> createVersionQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<RuleVersion> versionQuery = createRuleVersionQuery();

    applyVersionStatusRestriction(versionQuery);

    joinToRuleAndAddFilterRestrictions(versionQuery, ruleFilterCriteria);

    return versionQuery;
  }

  @Override
  public Query<R> createRuleQuery(FilterCriteria<R> ruleFilterCriteria) {
    Query<R> ruleQuery = createRuleQuery();

    addRuleFilterRestrictions(ruleQuery, ruleFilterCriteria);

    applyVersionStatusRestriction(ruleQuery.join(getRuleLinkInfo()));

    return ruleQuery;
  }

  /**
   * Modifies the given query by restricting it to head versions and filtering based on the provided rule statuses.
   * @param versionQuery the query to modify
   */
  private void applyVersionStatusRestriction(ISelectQueryBuilder<RuleVersion> versionQuery) {
    // Retain only most recent version (head) of rule.
    versionQuery.subselect(RuleVersion.ID_PROP.get(),
            InOperation.CompareIn,
            Queries.createQuery(getRuleHeadType()),
            getHeadVersionLinkInfo());

    // If approved rules are asked for and deployed rules are to be excluded, filter out deployed versions
    if (_excludeDeployed && _matchStatusSet.contains(RuleStatus.TC_APPROVED)) {
      addDeployedFilter(versionQuery, false);
    }

    versionQuery.compareIn(RuleVersion.STATUS_PROP.get(), _matchStatusSet);
  }

  @Override
  public boolean equals(Object other) {
    if( !super.equals(other) ) {
      return false;
    }
    MatchRuleStatusQueryFactory<?> that = (MatchRuleStatusQueryFactory<?>) other;
    if( _excludeDeployed != that._excludeDeployed ) {
      return false;
    }
    // Set equality ignores order, so factories built with the same statuses in a different order
    // are equal.
    return _matchStatusSet.equals(that._matchStatusSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), _excludeDeployed, _matchStatusSet);
  }

  @Override
  public String getDisplayName() {
    // Follows the set's first-seen order and joins with a comma and no space. For example, two
    // statuses yield "A,B".
    List<String> displayNames = _matchStatusSet.stream().map(el -> el.getDisplayName()).collect(Collectors.toList());
    return String.join(",", displayNames);
  }
}
