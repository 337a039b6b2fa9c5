/*
 * Implements RuleVersionDependent for a list join by naming one owner: the list fragment the join
 * belongs to, wrapped in a one-element mutable list.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;

import entity.ListExpressionFragment;
import entity.ListExpressionFragmentJoin;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

public class ListExpressionFragmentJoinImpl implements RuleVersionDependent {

  private final ListExpressionFragmentJoin _owner;

  public ListExpressionFragmentJoinImpl(ListExpressionFragmentJoin owner) {
    _owner = owner;
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Lists.newArrayList(new ListExpressionFragment[]{_owner.getListExpressionFragment()});
  }
}
