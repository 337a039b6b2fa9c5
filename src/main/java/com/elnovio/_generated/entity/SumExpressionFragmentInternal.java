/*
 * Builds on the filtered-iterable view, so a sum fragment also has its iterable join, and adds a
 * second join for the numeric transform.
 */
package com.elnovio._generated.entity;

import com.elnovio.bizrules.codegenerator.SumExpressionFragmentValidationMethods;
import com.elnovio.bizrules.domain.SumExpressionFragmentDomainMethods;

import entity.SumExpressionFragmentJoin;

/**
 * The internal view of a SumExpressionFragment.
 */
public interface SumExpressionFragmentInternal extends SumExpressionFragmentDomainMethods,
    FilteredIterableExpressionFragmentInternal, SumExpressionFragmentValidationMethods {

  /**
   * Read and write access, as for the iterable join.
   */
  SumExpressionFragmentJoin getNumericTransformExpressionJoin();
  void setNumericTransformExpressionJoin(SumExpressionFragmentJoin value);
}
