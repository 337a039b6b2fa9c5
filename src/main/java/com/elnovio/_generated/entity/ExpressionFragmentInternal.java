/*
 * Declares the internal view of an expression fragment, joining its domain, text-building and
 * rule-version interfaces, and adds read-only getters for each kind of bean that can contain the
 * fragment: a condition line on either side, a command parameter, a list, filtered-iterable or sum
 * join, or a rule variable.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.domain.ExpressionFragmentDomainMethods;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.FilteredIterableExpressionFragmentJoin;
import entity.ListExpressionFragmentJoin;
import entity.RuleCommandParameter;
import entity.RuleConditionLine;
import entity.RuleVariable;
import entity.SumExpressionFragmentJoin;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of an ExpressionFragment: its text builder and the beans that hold it.
 */
public interface ExpressionFragmentInternal extends ExpressionFragmentDomainMethods,
    GosuTextBuilder, RuleVersionAwareInternal, RuleVersionDependent {

  /**
   * Each getter returns one possible container; nothing here says how many of them are set at
   * once.
   */
  RuleConditionLine getInLeftCondition();
  RuleConditionLine getInRightCondition();
  RuleCommandParameter getInCommandParameter();
  ListExpressionFragmentJoin getInListExpressionFragmentJoin();
  FilteredIterableExpressionFragmentJoin getInFilteredIterableExpressionFragment();
  SumExpressionFragmentJoin getInSumExpressionFragment();
  RuleVariable getInRuleVariable();
}
