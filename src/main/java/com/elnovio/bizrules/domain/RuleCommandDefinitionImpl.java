/*
 * Links a rule command definition to its rule for version tracking. It removes the definition
 * together with its parameters, and builds a name-to-display-text map from those parameters.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class RuleCommandDefinitionImpl implements RuleVersionDependent, RulesCascadingRemovable, RuleCommandDefinitionDomainMethods {

  private final RuleCommandDefinition _owner;

  public RuleCommandDefinitionImpl(RuleCommandDefinition owner) {
    _owner = owner;
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(_owner.getRule());
  }

  @Override
  public void removeAndCascade() {
    // Parameters are removed first, each cascading into its own expression, before the definition
    // itself is removed.
    for (RuleCommandParameter parameter : _owner.getRuleCommandParameters()) {
      parameter.removeAndCascade();
    }
    _owner.remove();
  }

  @Override
  public Map<String, String> parameterDisplayTexts() {
    // Collectors.toMap throws IllegalStateException when two parameters share a name and
    // NullPointerException on a null display text. The map's iteration order does not follow the
    // parameter array.
    return Arrays.stream(_owner.getRuleCommandParameters())
            .collect(Collectors.toMap(RuleCommandParameter::getParameterName, p -> InternalMethods.asExpressionFragmentInternal(p.getExpression()).getDisplayText()));
  }
}
