/*
 * A filtered iterable fragment that counts elements, with expression type fixed to Number.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;
import com.elnovio.bizrules.validator.BizRulesTypePredicates;

import entity.CountExpressionFragment;

import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

public class CountExpressionFragmentGosuTextBuilder extends FilteredIterableExpressionFragmentGosuTextBuilder<CountExpressionFragment> {
  public CountExpressionFragmentGosuTextBuilder(CountExpressionFragment fragment) {
    super(fragment);
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    text.visit(getBean());
  }

  @Override
  public IType getExpressionType() {
    return JavaTypes.NUMBER();
  }

  @Override
  public void setExpressionType(IType type) {
    // Accepts any type the numeric predicate allows and throws IllegalArgumentException otherwise;
    // nothing is stored, so getExpressionType still returns Number.
    Preconditions.checkArgument(BizRulesTypePredicates.isNumericType().test(type));
  }
}
