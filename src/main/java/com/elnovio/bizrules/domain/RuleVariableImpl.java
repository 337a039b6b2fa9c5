/*
 * Domain behavior for a rule variable: its only version-tracking owner is its rule, and removing
 * it also removes its expression.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.management.RuleVersionDependentImpl;

import entity.RuleVariable;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Collections;

public class RuleVariableImpl extends RuleVersionDependentImpl<RuleVariable> implements RuleVersionDependent,
                                                                                       RulesCascadingRemovable {


  public RuleVariableImpl(RuleVariable owner) {
    super(owner);
  }


  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(getOwner().getRule());
  }


  @Override
  public void removeAndCascade() {
    // The expression, when present, is removed through its own cascade before the variable itself.
    if (getOwner().getExpression() != null)
      getOwner().getExpression().removeAndCascade();
    getOwner().remove();
  }
}
