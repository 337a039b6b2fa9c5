/*
 * Manages a rule condition as an ordered list of condition lines, held in a BeanArrayList built
 * from the owner, its lines property and the line order number. Each new line starts with two
 * fresh code fragments and a boolean operator chosen from the condition type. Removal, renaming
 * and comparison walk the lines in order and delegate to each line or its operands. The version
 * owners are the rule plus the condition's expression fragments.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Iterables;
import com.elnovio._generated.entity.RuleConditionInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.commons.metadata.collections.BeanArrayList;

import entity.CodeExpressionFragment;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleVersionAware;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.domain.RuleVersionDependent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import typekey.RuleBooleanOperator;
import typekey.RuleConditionType;

public class RuleConditionImpl extends RuleVersionDependentImpl<RuleCondition> implements RuleVersionDependent, RuleConditionDomainMethods, RulesCascadingRemovable {

  private final BeanArrayList<RuleConditionLine> _conditionLineBeanArrayList;

  public RuleConditionImpl(RuleCondition owner) {
    super(owner);
    _conditionLineBeanArrayList = new BeanArrayList<>(
            owner,
            RuleCondition.RULECONDITIONLINES_PROP.get(),
            RuleConditionLine.ORDERNUMBER_PROP.get());
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // Iterables.concat returns a lazy view: the rule first, then the fragment array as read here.
    final RuleConditionInternal ownerInt = InternalMethods.asRuleConditionInternal(getOwner());
    return Iterables.concat(Collections.singletonList(ownerInt.getRule()), Arrays.asList(ownerInt.getConditionExpressionFragments()));
  }

  @Override
  public RuleConditionLine createLineAndInsertAt(int index) {
    // The assert runs only with assertions enabled. Valid indexes are 0 through size, and an index
    // equal to size appends at the end.
    assert index <= getOrderedRuleConditionLines().size();

    RuleConditionLine line = new RuleConditionLine(getOwner().getBundle());
    line.setLeftOperand(new CodeExpressionFragment(line.getBundle()));
    line.setRightOperand(new CodeExpressionFragment(line.getBundle()));
    // An all-OR condition gets OR on the new line. Every other type, including a null type, gets
    // AND.
    if (getOwner().getType() == RuleConditionType.TC_ALLOR) {
      line.setBooleanOperator(RuleBooleanOperator.TC_OR);
    }
    else {
      line.setBooleanOperator(RuleBooleanOperator.TC_AND);
    }
    getOrderedRuleConditionLines().add(index, line);
    return line;
  }

  @Override
  public void removeLineAndUpdateLineNumbers(RuleConditionLine line) {
    // Delegates wholly to the line's own removeAndCascade.
    line.removeAndCascade();
  }

  @Override
  public void removeAndCascade() {
    // Each line cascades its own removal first. The list is then cleared, and only after that is
    // the condition itself removed.
    for (RuleConditionLine line : getOrderedRuleConditionLines()) {
      line.removeAndCascade();
    }
    getOrderedRuleConditionLines().clear();

    getOwner().remove();
  }

  @Override
  public void initializeNewCondition() {
    // A new condition starts with exactly one line at index 0, its operator chosen by the
    // condition type.
    createLineAndInsertAt(0);
  }

  @Override
  public List<RuleConditionLine> getOrderedRuleConditionLines() {
    return _conditionLineBeanArrayList;
  }

  @Override
  public List<RuleConditionLine> getOrderedNonEmptyRuleConditionLines() {
    return getOrderedRuleConditionLines().stream()
            .filter(line -> !InternalMethods.asRuleConditionLineInternal(line).isEmpty())
            .collect(Collectors.toList());
  }

  @Override
  public void move(RuleConditionLine line, RuleConditionLine otherLine) {
    // Positions are looked up at call time. A line not in the list gives -1, which is passed to
    // move unchanged.
    int firstLineNumber = _conditionLineBeanArrayList.indexOf(line);
    int secondLineNumber = _conditionLineBeanArrayList.indexOf(otherLine);
    _conditionLineBeanArrayList.move(firstLineNumber, secondLineNumber);
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider ctx, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    for (RuleConditionLine line : getOwner().getOrderedRuleConditionLines()) {
      line.getLeftOperand().renameSymbol(ctx, oldSymbol, newSymbol, false);
      // The right operand may be null and is checked, while the left is used directly. Operands
      // always get false for renameTriggeredBySelf.
      if (line.getRightOperand() != null) {
        line.getRightOperand().renameSymbol(ctx, oldSymbol, newSymbol, false);
      }
    }
  }

  @Override
  public boolean equalsTo(RuleCondition other) {
    // Lines are compared pairwise in order using each line's equalsTo. A size mismatch returns
    // false at once, and two conditions with no lines are equal.
    List<RuleConditionLine> myLines = getOrderedRuleConditionLines();
    List<RuleConditionLine> otherLines = other.getOrderedRuleConditionLines();
    if (myLines.size() != otherLines.size()) {
      return false;
    }
    for (int i = 0; i < myLines.size(); i++) {
      if (!myLines.get(i).equalsTo(otherLines.get(i))) {
        return false;
      }
    }
    return true;
  }
}
