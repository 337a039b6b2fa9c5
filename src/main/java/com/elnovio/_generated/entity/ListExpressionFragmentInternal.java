package com.elnovio._generated.entity;

import com.elnovio.bizrules.domain.ListExpressionFragmentDomainMethods;

/**
 * The internal view of a ListExpressionFragment.
 */
public interface ListExpressionFragmentInternal extends ListExpressionFragmentDomainMethods,
    ExpressionFragmentInternal {
}
