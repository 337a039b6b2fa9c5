/*
 * Supplies domain behaviour for lookup condition fragments, whose only data touched here is the
 * owner's lookup expression. Merge copies that expression from the other fragment. Rename rewrites
 * it through the inherited replaceSymbol with the text parse operation. Equality compares it
 * null-safely. Each of these steps writes a debug line to the bizrules logger, and removal adds
 * nothing beyond the base class.
 */
package com.elnovio.bizrules.domain;

import com.elnovio._generated.entity.LookupExpressionFragmentInternal;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.LookupExpressionFragment;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Objects;

import org.slf4j.Logger;

public class LookupExpressionFragmentImpl extends ConditionExpressionFragmentImpl<LookupExpressionFragment> {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  public LookupExpressionFragmentImpl(LookupExpressionFragment owner) {
    super(owner);
  }

  @Override
  public void merge(LookupExpressionFragment other) {
    _logger.debug("merging LookupExpressionFragment");
    getOwner().setLookupExpression(other.getLookupExpression());
  }

  /**
   * renameTriggeredBySelf is not consulted. The rewritten expression replaces the stored one in
   * full.
   */
  @Override
  public void renameSymbol(RuleContextDefinitionProvider ctx, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    _logger.debug("renaming LookupExpressionFragment symbol from {} to {}", oldSymbol, newSymbol);
    getOwner().setLookupExpression(replaceSymbol(
            ctx,
            getOwner().getLookupExpression(),
            oldSymbol,
            newSymbol,
            PARSE_TEXT_OPERATION));
  }

  @Override
  public void removeAndCascade() {
    super.removeAndCascade();
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    // Computed once up front so the logged value is exactly the one returned. A null or non-lookup
    // other gives false, and two null expressions are equal.
    boolean equalsTo = (other instanceof LookupExpressionFragment) && Objects.equals(getOwner().getLookupExpression(), ((LookupExpressionFragment) other).getLookupExpression());

    if (other instanceof LookupExpressionFragment) {
      _logger.debug("Comparing LookupExpression Fragments, {} and {}, evaluates to {}", getOwner().getLookupExpression(), ((LookupExpressionFragment) other).getLookupExpression(),
              equalsTo);
    }
    else {
      _logger.debug("Comparing LookupExpression Fragment with a different Expression Fragment evaluates to {}", equalsTo);
    }

    return equalsTo;
  }

  private LookupExpressionFragmentInternal getOwnerInternal() {
    return InternalMethods.asLookupExpressionFragmentInternal(this.getOwner());
  }
}
