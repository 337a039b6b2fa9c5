/*
 * Holds a command's action key and rule together with named parameter values. addParameterValue
 * fills each name once, and getValue reads a value back with an unchecked cast to the caller's
 * type.
 */
package com.elnovio.bizrules.compiler;

import entity.Rule;

import gw.bizrules.IRuleCommand;

import java.util.HashMap;
import java.util.Map;

import typekey.RuleActionKey;

public class RuleCommand implements IRuleCommand {

  private final RuleActionKey _ruleActionKey;
  private final Map<String, Object> _result;
  private final Rule _rule;

  public RuleCommand(RuleActionKey ruleActionKey, Rule rule) {
    _ruleActionKey = ruleActionKey;
    _rule = rule;
    _result = new HashMap<>();
  }

  public RuleActionKey getRuleActionKey() {
    return _ruleActionKey;
  }

  public Rule getRule() {
    return _rule;
  }

  public <T> T getValue(String parameterName) {
    // A missing name returns null; a value of the wrong type fails with ClassCastException where
    // the caller uses it.
    return (T)_result.get(parameterName);
  }

  public Map<String, Object> getResult() {
    return _result;
  }

  public final void addParameterValue(String parameterName, Object value) {
    // containsKey rejects a repeated name even when its earlier value was null.
    if (_result.containsKey(parameterName)) {
      throw new IllegalArgumentException(String.format("Parameter '%s' already exists", parameterName));
    }
    _result.put(parameterName, value);
  }
}
