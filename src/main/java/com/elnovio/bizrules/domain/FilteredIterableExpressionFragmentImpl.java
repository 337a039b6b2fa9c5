/*
 * Extends condition fragment behaviour with an iterable expression reached through a join entity,
 * which is created on the first set. Renames, removal and equality each also cover that iterable.
 * Equality needs equal iterables as well as an equal symbol and condition. Removal deletes the
 * join and its iterable after the condition.
 */
package com.elnovio.bizrules.domain;

import com.elnovio._generated.entity.FilteredIterableExpressionFragmentInternal;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.FilteredIterableExpressionFragmentJoin;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

public class FilteredIterableExpressionFragmentImpl<T extends FilteredIterableExpressionFragment>
    extends ConditionExpressionFragmentImpl<T>
    implements FilteredIterableExpressionFragmentDomainMethods
{

  public FilteredIterableExpressionFragmentImpl(T owner) {
    super(owner);
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider provider, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    super.renameSymbol(provider, oldSymbol, newSymbol, renameTriggeredBySelf);
    // Only renames that did not start from this fragment's own symbol reach the iterable, so
    // renaming the element symbol leaves the iterable's text untouched.
    if(!renameTriggeredBySelf) {
      ExpressionFragment iterable = getIterableExpression();
      if(iterable != null) {
        iterable.renameSymbol(provider, oldSymbol, newSymbol, false);
      }
    }
  }

  @Override
  public void removeAndCascade() {
    super.removeAndCascade();
    // The join itself is removed even when it holds no iterable.
    FilteredIterableExpressionFragmentJoin join = getOwnerInternal().getIterableExpressionJoin();
    if(join != null) {
      ExpressionFragment iterable = join.getIterableExpression();
      if(iterable != null) {
        iterable.removeAndCascade();
      }
      join.remove();
    }
  }

  @Override
  public ExpressionFragment getIterableExpression() {
    return getOwnerInternal().getIterableExpressionJoin() == null ? null : getOwnerInternal().getIterableExpressionJoin().getIterableExpression();
  }

  @Override
  public void setIterableExpression(ExpressionFragment expressionFragment) {
    // The join is created on first use; later calls reuse it and only swap the fragment it points
    // to.
    if(getOwnerInternal().getIterableExpressionJoin() == null) {
      getOwnerInternal().setIterableExpressionJoin(new FilteredIterableExpressionFragmentJoin());
    }
    getOwnerInternal().getIterableExpressionJoin().setIterableExpression(expressionFragment);
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    if(other instanceof FilteredIterableExpressionFragment) {
      FilteredIterableExpressionFragment o = (FilteredIterableExpressionFragment) other;
      return expressionEquals(o.getIterableExpression()) && super.equalsTo(o);
    }
    return false;
  }

  private FilteredIterableExpressionFragmentInternal getOwnerInternal() {
    return InternalMethods.asFilteredIterableExpressionFragmentInternal(getOwner());
  }

  private boolean expressionEquals(ExpressionFragment otherExpression) {
    ExpressionFragment myExpression = getIterableExpression();
    // The iterables count as equal when they are the same instance or both null; if only one is
    // null, they are unequal.
    return myExpression == otherExpression || myExpression != null && otherExpression != null &&
      myExpression.equalsTo(otherExpression);
  }

}
