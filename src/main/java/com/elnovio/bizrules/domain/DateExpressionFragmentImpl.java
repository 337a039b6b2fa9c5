/*
 * Domain behaviour for a fragment that holds a single date. Merge copies the other fragment's
 * date. Two fragments are equal when both are date fragments with equal dates, and two null dates
 * count as equal.
 */
package com.elnovio.bizrules.domain;

import entity.DateExpressionFragment;
import entity.ExpressionFragment;

import java.util.Objects;

public class DateExpressionFragmentImpl extends ExpressionFragmentImpl<DateExpressionFragment> implements ExpressionFragmentDomainMethods {

  public DateExpressionFragmentImpl(DateExpressionFragment owner) {
    super(owner);
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    return other instanceof DateExpressionFragment && Objects.equals(getOwner().getDateValue(), ((DateExpressionFragment) other).getDateValue());
  }

  @Override
  public void merge(DateExpressionFragment other) {
    getOwner().setDateValue(other.getDateValue());
  }
}
