/*
 * Reports the sum fragment referenced by a join as its only rule-version owner, in a new mutable
 * list that holds null if the join has no fragment.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Lists;

import entity.RuleVersionAware;
import entity.SumExpressionFragment;
import entity.SumExpressionFragmentJoin;

import gw.bizrules.domain.RuleVersionDependent;

public class SumExpressionFragmentJoinImpl implements RuleVersionDependent {

    private final SumExpressionFragmentJoin _owner;

    public SumExpressionFragmentJoinImpl(SumExpressionFragmentJoin owner) {
        _owner = owner;
    }

    @Override
    public Iterable<? extends RuleVersionAware> getOwners() {
        return Lists.newArrayList(new SumExpressionFragment[]{_owner.getSumExpressionFragment()});
    }
}
