/*
 * Extends the rule variable's domain, cascading-removal, text-building, validation and
 * rule-version interfaces with read access to the fragment that gives the variable its value.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleVariableValidationMethods;
import com.elnovio.bizrules.domain.RuleVariableDomainMethods;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.ExpressionFragment;
import entity.RuleVariable;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a RuleVariable.
 */
public interface RuleVariableInternal extends RuleVariableDomainMethods,
    RulesCascadingRemovable, GosuTextBuilder<RuleVariable>, RuleVariableValidationMethods, RuleVersionAwareInternal,
    RuleVersionDependent {

  /**
   * The variable's expression, read only; ExpressionFragmentInternal's getInRuleVariable points
   * the other way.
   */
  ExpressionFragment getExpression();
}
