/*
 * Definition with no symbols, no variables and no key, shared through the INSTANCE singleton. The
 * providers here fall back to it for a null key or null context. Type lookups throw
 * IllegalStateException because no name is valid, variable changes are ignored, and copying
 * returns the same instance.
 */
package com.elnovio.bizrules.context.provider;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.RuleContextDefinitionBase;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.Set;

import typekey.RuleContextDefinitionKey;

public class EmptyRuleContextDefinition extends RuleContextDefinitionBase {

  static final EmptyRuleContextDefinition INSTANCE = new EmptyRuleContextDefinition();

  @Override
  public RuleContextDefinitionKey getKey() {
    // The null key is what lets filtered copies made through forKey fall back to this definition
    // again.
    return null;
  }

  @Override
  public Set<String> getSymbolNames() {
    return Collections.emptySet();
  }

  @Override
  public IType getSymbolType(String symbolName) {
    throw new IllegalStateException("No symbols defined");
  }

  @Override
  public Set<String> getVariableNames() {
    return Collections.emptySet();
  }

  @Override
  public IType getVariableType(String variableName) {
    throw new IllegalStateException("No variables defined");
  }

  @Override
  public Set<String> getSymbolAndVariableNames() {
    return Collections.emptySet();
  }

  @Override
  public void addVariable(String id, String name, IType type) {
    // no-op
  }

  @Override
  public void removeVariable(String id) {
    // no-op
  }

  @Override
  public IRuleContextDefinition copyRuleContextDefinition() {
    return this;
  }
}
