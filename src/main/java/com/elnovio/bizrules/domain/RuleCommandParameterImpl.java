/*
 * Ties a rule command parameter to its command definition for version tracking. It removes the
 * parameter by first cascading removal into its expression fragment and then removing the
 * parameter itself.
 */
package com.elnovio.bizrules.domain;

import entity.RuleCommandParameter;
import entity.RuleVersionAware;

import gw.bizrules.domain.RuleVersionDependent;

import java.util.Collections;

public class RuleCommandParameterImpl implements RuleVersionDependent, RulesCascadingRemovable {

  private final RuleCommandParameter _owner;

  public RuleCommandParameterImpl(RuleCommandParameter owner) {
    _owner = owner;
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return Collections.singleton(_owner.getRuleCommandDefinition());
  }

  @Override
  public void removeAndCascade() {
    _owner.getExpression().removeAndCascade();
    _owner.remove();
  }
}
