/*
 * Extends the rule version's domain, internal and rule-version interfaces with its status and a
 * lock flag.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.RuleVersionDomainMethods;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.bizrules.management.RuleVersionInternalMethods;

import typekey.RuleStatus;

/**
 * The internal view of a RuleVersion.
 */
public interface RuleVersionInternal extends RuleVersionDomainMethods,
    RuleVersionInternalMethods, RuleVersionAwareInternal {

  /**
   * Read only here; no status setter is declared.
   */
  RuleStatus getStatus();
  /**
   * Boxed Boolean, so it may be null.
   */
  Boolean isLockedInternal();
  void setLockedInternal(Boolean value);
}
