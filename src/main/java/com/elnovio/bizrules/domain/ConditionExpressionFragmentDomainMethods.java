package com.elnovio.bizrules.domain;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

/**
 * This interfaces acts as delegates for domain methods. It has access to
 * all entities and it is meant to have other entities "glued" as a "method".
 * It is also the place where definition of a "symbol" relies on (Condition frag needs to
 * know its symbol name) and uses a provider. This is a descendant of our
 * expression fragment, which basically is the root of the public/internal
 * expression fragment hierarchy.
 */
@EntityInterface(InterfaceVisibility.DOMAIN)
public interface ConditionExpressionFragmentDomainMethods extends ExpressionFragmentDomainMethods {

  /**
   * Sets the additional symbol type to use when accessing this condition expression fragment in an expression,
   * specifically for cases like filtered-iterables and conditional-sums where there's a symbol representing each element of some
   * collection.
   */
  void setAdditionalSymbolType(IType type);

  /**
   * Returns the additional symbol's type used when accessing this condition expression fragment in an expression,
   * or null if there isn't a single symbol that that's considered to be relevant to the condition being evaluated.
   */
  IType getAdditionalSymbolType();

  /**
   * Updates this condition's arbitrary symbol to be a valid symbol for the given type, and call ensureNoSymbolConflicts.
   */
  void updateAdditionalSymbolBasedOnType(IType elementType, RuleContextDefinitionProvider runtimeContextProvider);

  /**
   * If this condition expression fragment has a symbol that isn't as unique as possible inside the rule version,
   * rename it to include a suffix (e.g. if "person1" is your symbol but "person" also exists, rename it to "person2").
   * This also recursively calls this method on all descendant condition frags to ensure consistency.
   */
  void ensureNoSymbolConflicts(RuleContextDefinitionProvider runtimeContextProvider);

}
