package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleCommandDefinitionValidationMethods;
import com.elnovio.bizrules.domain.RuleCommandDefinitionDomainMethods;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.RuleCommandDefinition;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a RuleCommandDefinition.
 */
public interface RuleCommandDefinitionInternal extends RuleCommandDefinitionDomainMethods,
    RulesCascadingRemovable, GosuTextBuilder<RuleCommandDefinition>, RuleCommandDefinitionValidationMethods,
    RuleVersionAwareInternal, RuleVersionDependent {
}
