/*
 * Provider that looks up a definition by key through the component mapper at construction,
 * optionally keeping its own copy. A null key gives the shared empty definition. Equality and hash
 * depend only on the key.
 */
package com.elnovio.bizrules.context.provider;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Objects;

import typekey.RuleContextDefinitionKey;

class KeyBasedRuleContextDefinitionProvider implements RuleContextDefinitionProvider {
  private final RuleContextDefinitionKey _key;
  private IRuleContextDefinition _context;

  KeyBasedRuleContextDefinitionProvider(RuleContextDefinitionKey key) {
    this(key, true);
  }

  KeyBasedRuleContextDefinitionProvider(RuleContextDefinitionKey key, boolean copy) {
    this._key = key;
    if (key == null) {
      _context = EmptyRuleContextDefinition.INSTANCE;
    } else {
      _context = BizRulesDependencies.getBizRulesComponentMapper().getContextDefinition(key);
      // With copy true, the definition handed out comes from copyRuleContextDefinition rather than
      // being the mapper's own object.
      _context = copy ? _context.copyRuleContextDefinition() : _context;
    }
  }

  @Override
  public IRuleContextDefinition get() {
    return _context;
  }

  @Override
  public int hashCode() {
    // Providers with the same key are equal even if one copied and the other did not, or their
    // variables have since diverged.
    return Objects.hashCode(_key);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof KeyBasedRuleContextDefinitionProvider && Objects.equals(((KeyBasedRuleContextDefinitionProvider) obj)._key, this._key);
  }
}
