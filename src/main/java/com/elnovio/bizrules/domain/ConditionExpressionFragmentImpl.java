/*
 * Domain behaviour for condition fragments that bring in an extra symbol, named from an element
 * type, standing for each element of some collection. Setting a type derives a base name.
 * ensureNoSymbolConflicts then walks this fragment and the condition fragments nested as right
 * operands of its condition lines. For each one it bumps a numeric suffix until the name is absent
 * from the names the provider already knows, then renames uses of the old name. Equality compares
 * the symbol name and the rule condition.
 */
package com.elnovio.bizrules.domain;

import com.google.common.collect.Iterables;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;

import entity.ConditionExpressionFragment;
import entity.ExpressionFragment;
import entity.RuleCondition;
import entity.RuleConditionLine;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.internal.gosu.parser.Primitives;
import gw.lang.parser.Keyword;
import gw.lang.reflect.IType;

import java.beans.Introspector;
import java.util.Objects;

public class ConditionExpressionFragmentImpl<T extends ConditionExpressionFragment> extends ExpressionFragmentImpl<T> implements ConditionExpressionFragmentDomainMethods {

  /**
   * Kept on this domain object rather than set on the owner entity here; incrementSuffixAndGet
   * reads the type back to choose the base name.
   */
  private IType _additionalSymbolType;

  public ConditionExpressionFragmentImpl(T owner) {
    super(owner);
  }

  @Override
  public void removeAndCascade() {
    // Removes the attached rule condition, with its cascade, before the fragment itself.
    getOwner().getRuleCondition().removeAndCascade();
    super.removeAndCascade();
  }

  @Override
  public void setAdditionalSymbolType(IType type) {
    _additionalSymbolType = type;
  }

  @Override
  public IType getAdditionalSymbolType() {
    return _additionalSymbolType;
  }

  @Override
  public void updateAdditionalSymbolBasedOnType(IType elementType, RuleContextDefinitionProvider provider) {
    setAdditionalSymbolType(elementType);
    // A null type clears the symbol name and skips the conflict check entirely.
    if(elementType != null) {
      getOwner().setAdditionalSymbolName(symbolBase(elementType));
      ensureNoSymbolConflicts(provider);
    } else {
      getOwner().setAdditionalSymbolName(null);
    }
  }

  @Override
  public void ensureNoSymbolConflicts(RuleContextDefinitionProvider provider) {
    ensureNoSymbolConflicts(getOwner(), provider);
  }

  private void ensureNoSymbolConflicts(ConditionExpressionFragment conditionFrag, RuleContextDefinitionProvider provider) {
    String currentSymbol = conditionFrag.getAdditionalSymbolName();
    String newSymbol = currentSymbol;
    if(provider != null && newSymbol != null) {
      // Loops until the name is free: if "person" is taken it becomes "person1", then "person2" if
      // that is taken too.
      while(provider.get().getSymbolAndVariableNames().contains(newSymbol)) {
        newSymbol = incrementSuffixAndGet(conditionFrag);
      }
    }
    // Nested fragments are checked against a provider that also includes this fragment's own
    // symbol, so a nested symbol cannot reuse an enclosing one.
    RuleContextDefinitionProvider updatedProvider = RuleContextDefinitionProviders.merge(provider, RuleContextDefinitionProviders.forConditionExpressionFragment(conditionFrag));
    for(ConditionExpressionFragment nestedFrag: nestedConditionFrags(conditionFrag)) {
      ensureNoSymbolConflicts(nestedFrag, updatedProvider);
    }
    // The rename runs only after the nested fragments are settled, using the merged provider and
    // passing true for renameTriggeredBySelf.
    conditionFrag.renameSymbol(updatedProvider, currentSymbol, newSymbol, true);
  }

  private Iterable<ConditionExpressionFragment> nestedConditionFrags(ConditionExpressionFragment frag) {
    // Returns only the right operands that are themselves condition fragments, in the order of the
    // condition lines.
    return Iterables.filter(
        Iterables.transform(
            frag.getRuleCondition().getOrderedRuleConditionLines(),
            line -> ((RuleConditionLine) line).getRightOperand()
        ),
        ConditionExpressionFragment.class);
  }

  /**
   * The symbol name a type gives, before any suffix: for example, type Person gives "person". A keyword or
   * primitive name such as "int" becomes "intValue".
   */
  private static String symbolBase(IType type) {
    String base = Introspector.decapitalize(type.getRelativeName());
    if(Keyword.isKeyword(base) || Primitives.isPrimitive(base)) {
      base = base + "Value";
    }
    return base;
  }

  private String incrementSuffixAndGet(ConditionExpressionFragment conditionFrag) {
    IType symbolType = conditionFrag.getAdditionalSymbolType();
    String additionalSymbolName = conditionFrag.getAdditionalSymbolName();
    // With a type set, the base is the type-derived name; without one, trailing digits are
    // stripped, so "person3" gives the base "person".
    String base = symbolType != null ? symbolBase(symbolType) : additionalSymbolName.replaceFirst("\\d+$", "");
    String newSymbolName;
    // Expects the name to be the base (type-based, or the name without trailing digits when no type
    // is set) followed by digits. Otherwise parseInt throws.
    if (base.length() < additionalSymbolName.length()) {
      Integer suffix = Integer.parseInt(additionalSymbolName.substring(base.length()));
      newSymbolName = base + (suffix + 1);
    }
    else {
      newSymbolName = additionalSymbolName + 1;
    }
    conditionFrag.setAdditionalSymbolName(newSymbolName);
    return newSymbolName;
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider provider, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    // Forwards the rename to the rule condition with renameTriggeredBySelf always false, whatever
    // the caller passed.
    getOwner().getRuleCondition().renameSymbol(provider, oldSymbol, newSymbol, false);
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    if(other instanceof ConditionExpressionFragment) {
      ConditionExpressionFragment o = (ConditionExpressionFragment) other;
      return Objects.equals(getOwner().getAdditionalSymbolName(), o.getAdditionalSymbolName()) && conditionEquals(o.getRuleCondition());
    }
    return false;
  }

  private boolean conditionEquals(RuleCondition otherCondition) {
    RuleCondition myCondition = getOwner().getRuleCondition();
    // Two conditions count as equal when they are the same instance or both null; if only one is
    // null, they are unequal.
    return myCondition == otherCondition || myCondition != null && otherCondition != null &&
      myCondition.equalsTo(otherCondition);
  }
}
