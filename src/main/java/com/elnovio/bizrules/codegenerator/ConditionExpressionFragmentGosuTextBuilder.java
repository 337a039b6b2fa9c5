/*
 * Base for fragments that wrap a rule condition: a fragment is empty when it has no condition or
 * its condition is itself empty. Validation only reports that emptiness, using a message each
 * subclass supplies, and logs the builder's class name at debug level.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ConditionExpressionFragment;

import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Collections;
import java.util.List;

public abstract class ConditionExpressionFragmentGosuTextBuilder<T extends ConditionExpressionFragment> extends GosuTextBuilderBase<T> {

  private final T _fragment;

  public ConditionExpressionFragmentGosuTextBuilder(T fragment) {
    _fragment = fragment;
  }

  @Override
  public T getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(T bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  @Override
  public boolean isEmpty() {
    return _fragment.getRuleCondition() == null || InternalMethods.asRuleConditionInternal(_fragment.getRuleCondition()).isEmpty();
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // Logs the concrete subclass name so validation traces show which fragment kind was checked.
    BizRulesLoggerCategory.BIZRULES_VALIDATION.debug(this.getClass().getSimpleName());
    // isEmpty is dynamically dispatched, so a subclass's own emptiness rule decides here.
    if (isEmpty()) {
      return Collections.singletonList(getEmptyError());
    }
    return Collections.emptyList();
  }

  /**
   * Package-private, so only subclasses in this package can supply the message.
   */
  abstract String getEmptyError();

  /**
   * Condition fragments never count as empty for validation.
   * @return always false.
   */
  @Override
  public boolean countsAsEmptyForValidation() {
    return false;
  }
}
