/*
 * Implements the sum expression fragment on top of the filtered-iterable fragment. It adds a
 * numeric transform expression that lives in a separate join entity, which is created when the
 * transform is first set. Renaming, cascading removal and equality each delegate to the superclass
 * first, then extend to the transform expression.
 */
package com.elnovio.bizrules.domain;

import com.elnovio._generated.entity.SumExpressionFragmentInternal;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.SumExpressionFragment;
import entity.SumExpressionFragmentJoin;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

public class SumExpressionFragmentImpl extends FilteredIterableExpressionFragmentImpl<SumExpressionFragment> implements SumExpressionFragmentDomainMethods {

    public SumExpressionFragmentImpl(SumExpressionFragment owner) {
        super(owner);
    }

    @Override
    public void renameSymbol(final RuleContextDefinitionProvider provider, final String oldSymbol, final String newSymbol, boolean renameTriggeredBySelf) {
        super.renameSymbol(provider, oldSymbol, newSymbol, renameTriggeredBySelf);
        // The nested transform always receives false for renameTriggeredBySelf, whatever this call
        // received.
        ExpressionFragment numericTransform = this.getNumericTransformExpression();
        if (numericTransform != null) {
            numericTransform.renameSymbol(provider, oldSymbol, newSymbol, false);
        }
    }

    @Override
    public void removeAndCascade() {
        super.removeAndCascade();
        // The transform fragment is removed before its join; with no join there is nothing more to
        // remove.
        final SumExpressionFragmentJoin sumExpressionFragmentJoin = getOwnerInternal().getNumericTransformExpressionJoin();
        if (sumExpressionFragmentJoin != null) {
            ExpressionFragment numericTransform = sumExpressionFragmentJoin.getNumericTransformExpression();
            if (numericTransform != null) {
                numericTransform.removeAndCascade();
            }
            sumExpressionFragmentJoin.remove();
        }
    }

    @Override
    public ExpressionFragment getNumericTransformExpression() {
        // Null both when no join exists and when the join holds no expression.
        return getOwnerInternal().getNumericTransformExpressionJoin() == null ?
                null : getOwnerInternal().getNumericTransformExpressionJoin().getNumericTransformExpression();
    }

    @Override
    public void setNumericTransformExpression(final ExpressionFragment fragment) {
        // The join is created only when absent. Setting null later keeps the join, now holding a
        // null expression.
        if (getOwnerInternal().getNumericTransformExpressionJoin() == null) {
            getOwnerInternal().setNumericTransformExpressionJoin(new SumExpressionFragmentJoin());
        }
        getOwnerInternal().getNumericTransformExpressionJoin().setNumericTransformExpression(fragment);
    }

    @Override
    public boolean equalsTo(final ExpressionFragment other) {
        // Any other fragment type is unequal. The transforms must match, and the superclass
        // compares the remaining state.
        if (other instanceof SumExpressionFragment) {
            SumExpressionFragment o = (SumExpressionFragment) other;
            return expressionEquals(o.getNumericTransformExpression()) && super.equalsTo(other);
        }
        return false;
    }

    private SumExpressionFragmentInternal getOwnerInternal() {
        return InternalMethods.asSumExpressionFragmentInternal(getOwner());
    }

    private boolean expressionEquals(final ExpressionFragment otherExpression) {
        final ExpressionFragment myExpression = getNumericTransformExpression();
        // The reference check covers both being null; if only one is null, the result is false.
        return myExpression == otherExpression || (myExpression != null && otherExpression != null && myExpression.equalsTo(otherExpression));
    }
}
