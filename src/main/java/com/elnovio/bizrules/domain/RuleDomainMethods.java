package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.RuleCommandDefinition;
import entity.RuleVariable;

import java.util.List;

/**
 * Domain methods of a rule: editability, stored validity, and its ordered command definitions and
 * variables.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface RuleDomainMethods {
  /**
   *
   * @return true if rule can be edited
   */
  boolean isEditable();

  /**
   *
   * @return The list of all command definitions of this rule, such as add to bundle
   */
  List<RuleCommandDefinition> getOrderedRuleCommandDefinitions();

  /**
   * Appends a new empty command definition at the end of the list.
   *
   * @return a new command definition.
   */
  RuleCommandDefinition appendRuleCommandDefinition();

  /**
   * Removes a command definition from this rule.
   * @param def      The command definition to remove.
   */
  void removeRuleCommandDefinition(RuleCommandDefinition def);

  /**
   *
   * @return the stored validity of the rule, or null if it has no validation information
   */
  Boolean isValid();


  /**
   * Moves a command definition to the position of another one.
   *
   * @param definition         The definition to move.
   * @param otherDefinition    The new position of the definition.
   */
  void move(RuleCommandDefinition definition, RuleCommandDefinition otherDefinition);

  /**
   * @return The list of all rule variables of this rule
   */
  List<RuleVariable> getOrderedRuleVariables();

  /**
   * Appends a new empty rule variable
   */
  RuleVariable appendRuleVariable();

  /**
   * Removes a rule variables
   * @param def      The rule variable to remove
   */
  void removeRuleVariable(RuleVariable def);

  /**
   * Removes every variable whose fields are all empty. This also runs before each insert and
   * update of the rule.
   */
  void removeEmptyRuleVariables();

  /**
   * Removes every line of the rule's condition, together with its operands. Before commit this
   * runs when the condition type is always-true.
   */
  void removeAllConditionLines();
}
