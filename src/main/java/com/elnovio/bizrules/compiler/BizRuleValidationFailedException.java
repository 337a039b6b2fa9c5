package com.elnovio.bizrules.compiler;

import entity.RuleVersion;

import gw.api.locale.DisplayKey;

/**
 * Exception that is thrown when compilation of biz rule Gosu code fails because the biz rule itself is invalid. 
 */
public class BizRuleValidationFailedException extends Exception {
  /**
   * The message names the rule and the global version ID of the failing rule version.
   */
  public BizRuleValidationFailedException(RuleVersion ruleVersion) {
    super(DisplayKey.get("BizRules.Validation.CannotEvaluateDueToValidationError", ruleVersion.getRule().getName(), ruleVersion.getGlobalVersionID()));
  }
}
