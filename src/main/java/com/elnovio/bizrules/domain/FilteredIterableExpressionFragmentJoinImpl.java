/*
 * Domain side of the join between a filtered-iterable fragment and its iterable expression. The
 * join's only rule-version owner is that filtered-iterable fragment, returned as a one-item list.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;

import entity.FilteredIterableExpressionFragment;
import entity.FilteredIterableExpressionFragmentJoin;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

public class FilteredIterableExpressionFragmentJoinImpl implements RuleVersionDependent {

  private final FilteredIterableExpressionFragmentJoin _owner;

  public FilteredIterableExpressionFragmentJoinImpl(FilteredIterableExpressionFragmentJoin owner) {
    _owner = owner;
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Lists.<FilteredIterableExpressionFragment>newArrayList(_owner.getFilteredIterableExpressionFragment());
  }
}
