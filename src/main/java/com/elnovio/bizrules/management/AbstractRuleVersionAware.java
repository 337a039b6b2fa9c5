package com.elnovio.bizrules.management;

import entity.RuleVersionAware;

import gw.api.system.PLConfigParameters;

import java.util.UUID;

/**
 * Abstract implementation of {@link RuleVersionAwareInternal}  controller. It handles assigning publicIds.
 *
 * @param <T> any implementation of {@link RuleVersionAware} interface.
 */
public abstract class AbstractRuleVersionAware<T extends RuleVersionAware> implements RuleVersionAwareInternal {
  private final T _owner;

  protected AbstractRuleVersionAware( T owner ) {
    _owner = owner;
  }

  protected T getOwner() {
    return _owner;
  }

  @Override
  public void assignUniquePublicId() {
    // The ID is the configured prefix, a colon, then a random UUID, so each call replaces the
    // owner's public ID with a new one.
    getOwner().setPublicID( PLConfigParameters.PublicIDPrefix.getValue() + ":" + UUID.randomUUID().toString() );
  }

  /**
   * Every owner gets a fresh public ID before initialisation.
   */
  @Override
  public void onPreInit() {
    assignUniquePublicId();
  }
}
