/*
 * Produces display text for a rule command definition. The label is the action key's display name,
 * or an unknown-action display key when the key is null. The description is null without a key;
 * otherwise it comes from the rule action that the component mapper returns for the key.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import entity.RuleCommandDefinition;

import gw.api.locale.DisplayKey;
import gw.bizrules.IRuleAction;

import typekey.RuleActionKey;

public class RuleCommandDefinitionDisplayHelper {
  private final RuleCommandDefinition _commandDefinition;

  RuleCommandDefinitionDisplayHelper(final RuleCommandDefinition command) {
    _commandDefinition = command;
  }

  public String getLabel() {
    final RuleActionKey key = _commandDefinition.getRuleActionKey();
    return key == null ? DisplayKey.get("BizRules.CommandDefinitionLDV.UnknownAction") : key.getDisplayName();
  }

  public String getDescription() {
    final RuleActionKey key = _commandDefinition.getRuleActionKey();
    // With no action key there is no rule action to look up, so there is no description.
    if (key == null) {
      return null;
    }

    final IRuleAction action = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(key);
    return action.describe(_commandDefinition);
  }
}
