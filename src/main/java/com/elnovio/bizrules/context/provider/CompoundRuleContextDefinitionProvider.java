/*
 * Merges the definitions of several providers into one new definition, collected at construction
 * into separate name-to-type maps for symbols and variables. A name seen more than once must have
 * types with the same name, or construction fails with IllegalStateException. The later provider's
 * type is the one kept. The merged definition has no key, but it supports adding and removing
 * variables by ID and can be copied into independent maps. Equality and hash use the ordered
 * provider list.
 */
package com.elnovio.bizrules.context.provider;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.RuleContextDefinitionBase;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import typekey.RuleContextDefinitionKey;

class CompoundRuleContextDefinitionProvider extends AbstractRuleContextDefinitionProvider {
  private final List<RuleContextDefinitionProvider> _providers;

  /**
   * Definitions are read once here, so later changes to the source providers' definitions do not
   * reach the merged one.
   */
  CompoundRuleContextDefinitionProvider(RuleContextDefinitionProvider... providers) {
    super(createDefinition(providers));
    this._providers = Arrays.asList(providers);
  }

  private static IRuleContextDefinition createDefinition(RuleContextDefinitionProvider[] providers) {
    final Map<String, IType> symbolTypes = Maps.newHashMap();
    final Map<String, IType> variableTypes = Maps.newHashMap();

    for (RuleContextDefinitionProvider provider : providers) {
      IRuleContextDefinition definition = provider.get();
      for (String symbolName : definition.getSymbolNames()) {
        // put stores the new type before the check, so get returns the new type. Example: x:String
        // then x:String passes, while x:String then x:Integer fails.
        IType previousSymbol = symbolTypes.put(symbolName, definition.getSymbolType(symbolName));
        if (previousSymbol != null) {
          Preconditions.checkState(isMatchingTypes(previousSymbol, symbolTypes.get(symbolName)), "Cannot merge context definition providers with same symbol names and different types");
        }
      }
      for (String variableName : definition.getVariableNames()) {
        IType previousVariable = variableTypes.put(variableName, definition.getVariableType(variableName));
        if (previousVariable != null) {
          Preconditions.checkState(isMatchingTypes(previousVariable, variableTypes.get(variableName)), "Cannot merge context definition providers with same variable names and different types");
        }
      }
    }

    // The ID map starts empty, so variables taken from source definitions have no ID and
    // removeVariable cannot drop them.
    return createDefinition(symbolTypes, variableTypes, Maps.newHashMap());
  }

  private static IRuleContextDefinition createDefinition(final Map<String, IType> symbolTypes, final Map<String, IType> variableTypes, final Map<String, String> variableNamesById) {
    // A live key-set view, so it tracks symbolTypes.
    final Set<String> symbolNames = symbolTypes.keySet();

    return new RuleContextDefinitionBase() {
      @Override
      public RuleContextDefinitionKey getKey() {
        throw new UnsupportedOperationException("compile-time-only IRuleContextDefinition does not have a RuleContextDefinitionKey");
      }

      @Override
      public Set<String> getSymbolNames() {
        return sort(symbolNames);
      }

      @Override
      public IType getSymbolType(String symbolName) {
        return symbolTypes.get(symbolName);
      }

      @Override
      public Set<String> getVariableNames() {
        return sort(variableTypes.keySet());
      }

      @Override
      public IType getVariableType(String variableName) {
        return variableTypes.get(variableName);
      }

      // Keys by name and remembers each ID's name, so an ID's earlier name is dropped and removal by
      // ID finds it. Copies hold their own maps, so added variables are visible only to holders of
      // this definition.
      @Override
      public void addVariable(String id, String name, IType type) {
        // Example: addVariable("v1","a",T) first removes null, which does nothing in a HashMap,
        // and adds a. A later addVariable("v1","b",U) gets "a" back from put, removes a and adds
        // b.
        variableTypes.remove(variableNamesById.put(id, name));
        variableTypes.put(name, type);
      }

      @Override
      public void removeVariable(String id) {
        // An unknown ID returns null, and removing a null key changes nothing.
        variableTypes.remove(variableNamesById.remove(id));
      }

      @Override
      public IRuleContextDefinition copyRuleContextDefinition() {
        // Copies all three maps so that variable changes on the copy and the original stay apart.
        return createDefinition(Maps.newHashMap(symbolTypes), Maps.newHashMap(variableTypes), Maps.newHashMap(variableNamesById));
      }
    };
  }

  private static boolean isMatchingTypes(IType oldType, IType newType) {
    // Types match by name only, not by identity or assignability.
    return oldType.getName().equals(newType.getName());
  }

  @Override
  public int hashCode() {
    return _providers.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // List equality is element-wise and order-sensitive, so merge(a, b) is not equal to merge(b,
    // a) unless a equals b.
    return obj instanceof CompoundRuleContextDefinitionProvider && ((CompoundRuleContextDefinitionProvider) obj)._providers.equals(this._providers);
  }
}
