/*
 * Reports the rule version that owns a parent edge as that edge's only rule-version owner.
 */
package com.elnovio.bizrules.domain;

import entity.RuleVersionAware;
import entity.RuleVersionParentEdge;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Collections;

public class RuleVersionParentEdgeImpl implements RuleVersionDependent {

  private final RuleVersionParentEdge _owner;

  public RuleVersionParentEdgeImpl(RuleVersionParentEdge owner) {
    _owner = owner;
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(_owner.getOwner());
  }

}
