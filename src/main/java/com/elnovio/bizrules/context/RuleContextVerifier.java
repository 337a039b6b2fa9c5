/*
 * Checks a rule context against its definition and throws IllegalStateException through checkState
 * on the first mismatch. Every definition symbol and variable name must be a key in the context's
 * value map. Each non-null value must be assignable to its declared type. The map may hold no
 * names the definition lacks.
 */
package com.elnovio.bizrules.context;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import gw.api.util.TypeUtil;
import gw.bizrules.IRuleContext;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

import java.util.Set;

public class RuleContextVerifier {

  public static void verifyContextMatchesDefinition(IRuleContext context) {
    for (String defSymbol: context.getDefinition().getSymbolAndVariableNames()) {
      Preconditions.checkState(context.getNameValueMap().containsKey(defSymbol), "No value was provided for definition symbol %s", defSymbol);
      Object symbolValue = context.getValue(defSymbol);
      IType expectedType;
      // A null value passes for any declared type, but its key must still be present.
      if (symbolValue != null) {
        // A name that is among the symbol names takes the symbol type, so a name declared both
        // ways is checked as a symbol.
        expectedType = context.getDefinition().getSymbolNames().contains(defSymbol) ? context.getDefinition().getSymbolType(defSymbol) : context.getDefinition().getVariableType(defSymbol);
        if (expectedType.isPrimitive()) {
          // Values come back as objects, so compare against the boxed type
          expectedType = TypeSystem.getBoxType(expectedType);
        }
        IType actualType =TypeSystem.getTypeFromObject(symbolValue);
        Preconditions.checkState(TypeUtil.isNominallyOrStructurallyAssignable(expectedType, actualType), "Value of type %s provided for symbol %s is not of expected type %s", actualType.getDisplayName(), defSymbol, expectedType.getDisplayName());
      }
    }
    // Example: map keys {a, b, x} against definition names {a, b} leave [x], which fails the check
    // below.
    Set<String> extraContextSymbols = Sets.difference(context.getNameValueMap().keySet(), context.getDefinition().getSymbolAndVariableNames());
    Preconditions.checkState(extraContextSymbols.isEmpty(), "Symbols defined in context that don't exist in definition: %s", extraContextSymbols);
  }
}
