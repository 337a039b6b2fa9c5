/*
 * Adds the filtered-iterable domain and validation methods to the expression fragment view, plus
 * read and write access to one join bean.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.FilteredIterableExpressionFragmentValidationMethods;
import com.elnovio.bizrules.domain.FilteredIterableExpressionFragmentDomainMethods;

import entity.FilteredIterableExpressionFragmentJoin;

/**
 * The internal view of a FilteredIterableExpressionFragment.
 */
public interface FilteredIterableExpressionFragmentInternal extends FilteredIterableExpressionFragmentDomainMethods,
    ExpressionFragmentInternal, FilteredIterableExpressionFragmentValidationMethods {

  /**
   * The setter lets internal code replace the iterable join, not only read it.
   */
  FilteredIterableExpressionFragmentJoin getIterableExpressionJoin();
  void setIterableExpressionJoin(FilteredIterableExpressionFragmentJoin value);
}
