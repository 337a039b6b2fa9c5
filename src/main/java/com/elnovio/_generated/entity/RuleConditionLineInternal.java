package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.domain.RuleConditionLineDomainMethods;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.RuleConditionLine;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a RuleConditionLine.
 */
public interface RuleConditionLineInternal extends RuleConditionLineDomainMethods,
    RulesCascadingRemovable, GosuTextBuilder<RuleConditionLine>, RuleVersionAwareInternal, RuleVersionDependent {
}
