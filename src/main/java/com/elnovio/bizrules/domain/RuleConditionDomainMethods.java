/*
 * Declares the domain operations on a rule condition: ordered access to its lines with or without
 * empty ones, inserting, removing and moving lines, setting up a new condition, and comparing with
 * another condition. Symbol renaming comes from RuleSymbolRenamable.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.RuleCondition;
import entity.RuleConditionLine;

import java.util.List;

@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleConditionDomainMethods extends RuleSymbolRenamable {

  List<RuleConditionLine> getOrderedRuleConditionLines();

  List<RuleConditionLine> getOrderedNonEmptyRuleConditionLines();

  RuleConditionLine createLineAndInsertAt(int index);

  void removeLineAndUpdateLineNumbers(RuleConditionLine line);

  void initializeNewCondition();

  void move(RuleConditionLine otherLine, RuleConditionLine targetToShift);

  boolean equalsTo(RuleCondition other);

}
