package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.LookupExpressionFragmentValidationMethods;
import com.elnovio.bizrules.domain.ConditionExpressionFragmentDomainMethods;

/**
 * The internal view of a LookupExpressionFragment.
 */
public interface LookupExpressionFragmentInternal extends ConditionExpressionFragmentDomainMethods,
    ExpressionFragmentInternal, LookupExpressionFragmentValidationMethods {
}
