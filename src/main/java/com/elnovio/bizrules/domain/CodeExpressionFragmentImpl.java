/*
 * Domain behaviour for a fragment that holds free code text. Merging copies the other fragment's
 * text. Renaming rewrites the matching identifiers in that text. Equality compares the text alone.
 */
package com.elnovio.bizrules.domain;

import entity.CodeExpressionFragment;
import entity.ExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Objects;

public class CodeExpressionFragmentImpl extends ExpressionFragmentImpl<CodeExpressionFragment> implements ExpressionFragmentDomainMethods {

  public CodeExpressionFragmentImpl(CodeExpressionFragment owner) {
    super(owner);
  }

  @Override
  public void merge(CodeExpressionFragment other) {
    getOwner().setCodeText(other.getCodeText());
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider provider, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    // Parses the current text against the provider's context and replaces each identifier named
    // oldSymbol with newSymbol; null text stays null.
    getOwner().setCodeText(replaceSymbol(provider, getOwner().getCodeText(), oldSymbol, newSymbol, PARSE_TEXT_OPERATION));
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    return other instanceof CodeExpressionFragment &&
      Objects.equals(getOwner().getCodeText(), ((CodeExpressionFragment)other).getCodeText());
  }

}
