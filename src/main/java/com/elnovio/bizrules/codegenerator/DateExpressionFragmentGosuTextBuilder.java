/*
 * Wraps a fixed date value: the fragment is empty with no date, it skips the visitor when empty,
 * it never reports validation errors, and its expression type is always DATE.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.DateExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.Collections;
import java.util.List;

public class DateExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<DateExpressionFragment> {

  private final DateExpressionFragment _fragment;

  public DateExpressionFragmentGosuTextBuilder(DateExpressionFragment fragment) {
    _fragment = fragment;
  }

  @Override
  public DateExpressionFragment getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(DateExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  @Override
  public boolean isEmpty() {
    return _fragment.getDateValue() == null;
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    // An empty date fragment is never visited, so visitors never receive a fragment without a date
    // value.
    if (isEmpty()) {
      return;
    }
    text.visit(getBean());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // A date value needs no compiling, so there is never anything to report.
    return Collections.emptyList();
  }

  @Override
  public IType getExpressionType() {
    return JavaTypes.DATE();
  }

  @Override
  public void setExpressionType(IType type) {
    // Compared by identity with DATE; any other type throws IllegalArgumentException, and nothing
    // is stored.
    Preconditions.checkArgument(type == JavaTypes.DATE());
  }

}
