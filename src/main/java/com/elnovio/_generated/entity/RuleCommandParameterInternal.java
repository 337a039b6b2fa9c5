package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.domain.RuleCommandParameterDomainMethods;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.RuleCommandParameter;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a RuleCommandParameter.
 */
public interface RuleCommandParameterInternal extends RuleCommandParameterDomainMethods,
    RulesCascadingRemovable, GosuTextBuilder<RuleCommandParameter>, RuleVersionAwareInternal, RuleVersionDependent {
}
