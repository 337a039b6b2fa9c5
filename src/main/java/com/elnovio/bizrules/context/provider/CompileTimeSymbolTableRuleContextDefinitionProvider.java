/*
 * Provider whose definition comes from in-memory name-to-type maps of symbols and optional
 * variables, not from a stored key. The anonymous definition reads the maps passed in, so later
 * changes to those maps show through. It has no key, ignores variable additions and removals, and
 * copying returns the same object. Equality and hash use only the symbol map.
 */
package com.elnovio.bizrules.context.provider;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.RuleContextDefinitionBase;
import gw.lang.reflect.IType;

import java.util.Map;
import java.util.Set;

import typekey.RuleContextDefinitionKey;

class CompileTimeSymbolTableRuleContextDefinitionProvider extends AbstractRuleContextDefinitionProvider {
  private final Map<String, IType> _symbols;
  private final Map<String, IType> _variables;

  CompileTimeSymbolTableRuleContextDefinitionProvider(Map<String, IType> symbols, Map<String, IType> variables) {
    // Building the definition does not read the maps, so a null symbol map still reaches
    // checkNotNull below and fails there.
    super(newRuleContextDefinition(symbols, variables));
    Preconditions.checkNotNull(symbols);
    this._symbols = symbols;
    this._variables = variables;
  }

  @Override
  public int hashCode() {
    // Variables are left out, so providers with the same symbols but different variables are equal
    // and hash alike.
    return _symbols.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CompileTimeSymbolTableRuleContextDefinitionProvider && ((CompileTimeSymbolTableRuleContextDefinitionProvider)obj)._symbols.equals(this._symbols);
  }

  private static IRuleContextDefinition newRuleContextDefinition(final Map<String, IType> symbols, final Map<String, IType> variables) {
    return new RuleContextDefinitionBase() {
      @Override
      public RuleContextDefinitionKey getKey() {
        throw new UnsupportedOperationException("compile-time-only IRuleContextDefinition does not have a RuleContextDefinitionKey");
      }

      @Override
      public Set<String> getSymbolNames() {
        return sort(symbols.keySet());
      }

      @Override
      public IType getSymbolType(String symbolName) {
        return symbols.get(symbolName);
      }

      @Override
      public Set<String> getVariableNames() {
        // With no variable map, the definition reports an empty set of variable names.
        return variables != null ? sort(variables.keySet()) : Sets.<String>newHashSet();
      }

      @Override
      public IType getVariableType(String variableName) {
        return variables.get(variableName);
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
        // Returning this is enough because no method here changes the definition.
        return this;
      }
    };
  }
}
