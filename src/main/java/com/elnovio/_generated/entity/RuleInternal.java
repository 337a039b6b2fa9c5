/*
 * Extends the rule's domain, internal and rule-version interfaces with read access to its versions
 * and its condition.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.RuleDomainMethods;
import com.elnovio.bizrules.domain.RuleInternalMethods;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;

import entity.RuleCondition;
import entity.RuleVersion;

import gw.bizrules.domain.RuleVersionDependent;

/**
 * The internal view of a Rule.
 */
public interface RuleInternal extends RuleDomainMethods,
    RuleInternalMethods, RuleVersionAwareInternal, RuleVersionDependent {

  /**
   * All the rule's versions, as an array.
   */
  RuleVersion[] getVersions();
  /**
   * Read only; no setter is declared here.
   */
  RuleCondition getRuleCondition();
}
