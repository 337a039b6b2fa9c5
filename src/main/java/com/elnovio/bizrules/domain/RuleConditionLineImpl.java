/*
 * Domain behavior for a rule condition line: it reports where it sits among its condition's
 * ordered lines, compares its data with another line, and removes itself along with its operands.
 * Its only version-tracking owner is the rule condition that contains it.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Iterables;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;

import entity.RuleConditionLine;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Collections;
import java.util.Objects;

public class RuleConditionLineImpl extends RuleVersionDependentImpl<RuleConditionLine>
  implements RuleVersionDependent, RuleConditionLineDomainMethods, RulesCascadingRemovable {


  public RuleConditionLineImpl(RuleConditionLine owner) {
    super(owner);
  }


  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(getOwner().getRuleCondition());
  }


  @Override
  public boolean isFirstLine() {
    // Compares against the first of the condition's ordered lines; with no lines getFirst yields
    // null and the result is false.
    return getOwner().equals(Iterables.getFirst(getOwner().getRuleCondition().getOrderedRuleConditionLines(), null));
  }


  @Override
  public boolean isFirstNonEmptyLine() {
    // Same check, but blank lines are skipped, so a line after empty ones can still count as
    // first.
    return getOwner().equals(Iterables.getFirst(getOwner().getRuleCondition().getOrderedNonEmptyRuleConditionLines(), null));
  }

  @Override
  public void removeAndCascade() {
    // Each operand is removed through its own cascade before the line itself; a missing operand is
    // skipped.
    if (getOwner().getLeftOperand() != null)
      getOwner().getLeftOperand().removeAndCascade();
    if (getOwner().getRightOperand() != null)
      getOwner().getRightOperand().removeAndCascade();
    getOwner().remove();
  }

  @Override
  public boolean equalsTo(RuleConditionLine other) {
    RuleConditionLine me = getOwner();
    // Parens and operators are compared null-tolerantly with Objects.equals, while operands
    // delegate to their own equalsTo; evaluation stops at the first mismatch.
    return Objects.equals(me.getBooleanOperator(), other.getBooleanOperator()) &&
           Objects.equals(me.getLeftParens(), other.getLeftParens()) &&
           me.getLeftOperand().equalsTo(other.getLeftOperand()) &&
           Objects.equals(me.getOperator(), other.getOperator()) &&
           me.getRightOperand().equalsTo(other.getRightOperand()) &&
           Objects.equals(me.getRightParens(), other.getRightParens());
  }

}
