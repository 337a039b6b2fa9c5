/*
 * Base provider holding one fixed definition, rejecting null at construction, with equality and
 * hash code based on that definition.
 */
package com.elnovio.bizrules.context.provider;

import com.google.common.base.Preconditions;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

class AbstractRuleContextDefinitionProvider implements RuleContextDefinitionProvider {
  private IRuleContextDefinition _definition;

  AbstractRuleContextDefinitionProvider(IRuleContextDefinition definition) {
    Preconditions.checkNotNull(definition);
    this._definition = definition;
  }

  @Override
  public final IRuleContextDefinition get() {
    return _definition;
  }

  @Override
  public boolean equals(Object obj) {
    // Any subclass instance with an equal definition counts as equal unless the subclass overrides
    // equals.
    return obj instanceof AbstractRuleContextDefinitionProvider && ((AbstractRuleContextDefinitionProvider)obj)._definition.equals(this._definition);
  }

  @Override
  public int hashCode() {
    return _definition.hashCode();
  }
}
