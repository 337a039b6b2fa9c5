/*
 * A condition fragment whose expression type is always primitive boolean. setExpressionType stores
 * nothing and only checks its argument.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;

import entity.ContainsExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

public class ContainsExpressionFragmentGosuTextBuilder extends ConditionExpressionFragmentGosuTextBuilder<ContainsExpressionFragment> {

  public ContainsExpressionFragmentGosuTextBuilder(ContainsExpressionFragment fragment) {
    super(fragment);
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    text.visit(getBean());
  }

  @Override
  public IType getExpressionType() {
    return JavaTypes.pBOOLEAN();
  }

  @Override
  public void setExpressionType(IType type) {
    // Accepts the primitive or boxed boolean by identity; any other type throws
    // IllegalArgumentException, and nothing is stored.
    Preconditions.checkArgument(type == JavaTypes.pBOOLEAN() || type == JavaTypes.BOOLEAN());
  }

  @Override
  protected String getEmptyError() {
    // Message for a contains fragment whose condition and iterable are both empty.
    return DisplayKey.get("BizRules.Validation.EmptyContainsFrag");
  }
}
