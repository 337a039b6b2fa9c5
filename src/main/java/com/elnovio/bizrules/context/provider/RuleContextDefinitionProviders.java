/*
 * Factory methods that choose which provider kind to build. They wrap a given definition, build
 * from compile-time symbol maps, look up by key with or without a copy, merge two providers, and
 * copy symbols only. One method rebuilds a keyed definition whose variables come from rule
 * variables.
 */
package com.elnovio.bizrules.context.provider;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ConditionExpressionFragment;
import entity.CountExpressionFragment;
import entity.RuleVariable;
import entity.SumExpressionFragment;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import typekey.RuleContextDefinitionKey;

public class RuleContextDefinitionProviders {

  @VisibleForTesting
  public static RuleContextDefinitionProvider forContext(final IRuleContextDefinition context) {
    // An anonymous class with identity equality, which maps a null context to the empty definition
    // on each get.
    return new RuleContextDefinitionProvider() {
      @Override
      public IRuleContextDefinition get() {
        return context == null ? EmptyRuleContextDefinition.INSTANCE : context;
      }
    };
  }

  public static RuleContextDefinitionProvider forConditionExpressionFragment(ConditionExpressionFragment conditionFrag) {
    IType additionalSymbolType = conditionFrag.getAdditionalSymbolType();
    String additionalSymbolName = conditionFrag.getAdditionalSymbolName();

    ImmutableMap.Builder<String, IType> builder = ImmutableMap.builder();
    // The symbol is added only when both name and type are non-null, otherwise the definition has
    // no symbols.
    if (additionalSymbolName != null && additionalSymbolType != null) {
      builder.put(additionalSymbolName, additionalSymbolType);
    }

    Map<String, IType> additionalSymbol = builder.build();
    return new CompileTimeSymbolTableRuleContextDefinitionProvider(additionalSymbol, null);
  }


  /**
   * Create a {@link RuleContextDefinitionProvider} from the given map of symbols (the "symbol table") and the
   * optional map of variables. These maps hold the names and types -- but not the values -- of the fields
   * made available as symbols in business rules.
   * <p/>
   * <b>Warning:</b> the underlying {@link IRuleContextDefinition} does not implement
   * {@link IRuleContextDefinition#getKey()}; calling it throws {@link UnsupportedOperationException}.
   * @see gw.bizrules.IRuleContextDefinition
   */
  public static RuleContextDefinitionProvider forCompileTimeSymbolTable(Map<String, IType> symbolTable, Map<String, IType> variables) {
    return new CompileTimeSymbolTableRuleContextDefinitionProvider(symbolTable, variables);
  }

  public static RuleContextDefinitionProvider merge(RuleContextDefinitionProvider first, RuleContextDefinitionProvider second) {
    // Whichever argument is null, the other is returned; with both null the result is null.
    if (first == null) {
      return second;
    } else if (second == null) {
      return first;
    } else {
      return new CompoundRuleContextDefinitionProvider(first, second);
    }
  }

  public static RuleContextDefinitionProvider forKey(RuleContextDefinitionKey key) {
    // Copies, so callers can add variables without touching the mapper's definition. contextForKey
    // below returns the mapper's definition itself.
    return new KeyBasedRuleContextDefinitionProvider(key);
  }

  public static RuleContextDefinitionProvider contextForKey(RuleContextDefinitionKey key) {
    return new KeyBasedRuleContextDefinitionProvider(key, false);
  }

  public static RuleContextDefinitionProvider filteredVariablesForCommandDefinition(RuleContextDefinitionProvider oldProvider,
                                                                                    List<RuleVariable> ruleVariables) {
    // A rule variable is kept only if its public ID is among the keys of the old definition's
    // variable-type map.
    Set<String> validVariables = oldProvider.get().getVariableTypesByName().keySet();
    // Needs the old definition's key. Compile-time and merged definitions throw
    // UnsupportedOperationException from getKey. An empty definition's null key yields the empty
    // definition again, where addVariable does nothing.
    RuleContextDefinitionProvider filteredContextDefinitionProvider = forKey(oldProvider.get().getKey());
    ruleVariables.stream()
      .filter(ruleVariable -> validVariables.contains(ruleVariable.getPublicID()) &&
          !(ruleVariable.getExpression() instanceof SumExpressionFragment) &&
          !(ruleVariable.getExpression() instanceof CountExpressionFragment))
      .forEach(ruleVar -> {
        // The type is worked out against the old definition, and a variable whose type comes back
        // null is skipped.
        IType type = InternalMethods.asRuleVariableInternal(ruleVar).getExpressionType(ruleVar.getExpression(), oldProvider.get());
        if (type != null) {
          // Each get returns the same stored definition, so the additions build up on that one
          // object.
          filteredContextDefinitionProvider.get().addVariable(ruleVar.getPublicID(), ruleVar.getName(), type);
        }
      });
    return filteredContextDefinitionProvider;
  }

  public static RuleContextDefinitionProvider copyContextDefinitionProviderFilteringVariables(IRuleContextDefinition contextDefinition) {
    // Only symbols are copied and variables are dropped; the result has no key, and getKey on it
    // throws.
    Map<String, IType> symbolTable = Maps.newHashMap();
    for (String symbolName: contextDefinition.getSymbolNames()) {
      symbolTable.put(symbolName, contextDefinition.getSymbolType(symbolName));
    }
    return forCompileTimeSymbolTable(symbolTable, null);
  }
}
