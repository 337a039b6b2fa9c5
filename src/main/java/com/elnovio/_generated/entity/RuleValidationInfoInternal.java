package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.RuleValidationInfoInternalMethods;

/**
 * The internal view of a RuleValidationInfo.
 */
public interface RuleValidationInfoInternal extends RuleValidationInfoInternalMethods {
}
