/*
 * Extends the rule condition's domain, cascading-removal, text-building and rule-version
 * interfaces with read access to the Rule that owns the condition and to its condition expression
 * fragments.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.domain.RuleConditionDomainMethods;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.ConditionExpressionFragment;
import entity.Rule;
import entity.RuleCondition;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a RuleCondition.
 */
public interface RuleConditionInternal extends RuleConditionDomainMethods,
    RulesCascadingRemovable, GosuTextBuilder<RuleCondition>, RuleVersionAwareInternal, RuleVersionDependent {

  /**
   * The owning rule, read only; no setter is declared here.
   */
  Rule getRule();
  /**
   * The fragments come back as an array, not as a collection.
   */
  ConditionExpressionFragment[] getConditionExpressionFragments();
}
