package com.elnovio.bizrules.codegenerator;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.List;
import java.util.Map;

/**
 * Internal entity interface. In the implementation shown, both field keys are always present in
 * the map, each possibly holding an empty list.
 */
@EntityInterface(InterfaceVisibility.INTERNAL)
public interface RuleVariableValidationMethods {
  /**
   * Validates the rule variable and keeps the errors separated by field, so that each field can show its own errors.
   * This is opposed to validation method {@link entity.RuleVariable#validate(RuleContextDefinitionProvider ruleContextDefinitionProvider)}
   * which appends all errors to a single list.
   *
   * @param ruleContextDefinitionProvider provides the rule context to validate against
   * @return a map of validation errors, keyed by the display name of each field
   */
  Map<String,List<String>> validateRuleVariable(RuleContextDefinitionProvider ruleContextDefinitionProvider);
}
