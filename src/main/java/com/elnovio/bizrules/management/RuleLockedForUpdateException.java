/*
 * Builds a user-displayable error from a localized message that names a rule by its name and
 * global ID.
 */
package com.elnovio.bizrules.management;

import com.elnovio.pl.web.controller.UserDisplayableException;

import entity.RuleVersion;

import gw.api.locale.DisplayKey;

public class RuleLockedForUpdateException extends UserDisplayableException {
  public RuleLockedForUpdateException(RuleVersion wipVersion) {
    // The name is read through the version's rule, so that rule must be present.
    this(wipVersion.getRule().getName(), wipVersion.getGlobalRuleID());
  }
  public RuleLockedForUpdateException(String name, String ruleID) {
    super(DisplayKey.get("BizRules.VersionController.RuleLockedForUpdate", name, ruleID));
  }
}
