package com.elnovio.bizrules.codegenerator;

import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypeUtils;

import entity.ExpressionFragment;
import entity.ListExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates Gosu text for a {@link entity.ListExpressionFragment}.
 * Also does a unique set of validations.
 */
public class ListExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<ListExpressionFragment> {
  // The delegated ListExpressionFragment.
  private final ListExpressionFragment _fragment;

  @Override
  public ListExpressionFragment getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(ListExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  /**
   * @param fragment the Elnovio Framework delegate part of this object
   */
  public ListExpressionFragmentGosuTextBuilder(ListExpressionFragment fragment) {
    _fragment = fragment;
  }

  /**
   * A ListExpressionFragment is empty if:
   * <ul>
   * <li>The set of ExpressionFragment elements of the list expression are empty</li>
   * <li>The set of ExpressionFragment has a single fragment and it is technically blank after Gosu text generation</li>
   * </ul>
   */
  @Override
  public boolean isEmpty() {
    // A list with two or more blank elements is not empty here. validate reports it as an invalid
    // list instead.
    final List<ExpressionFragment> orderedElements = _fragment.getOrderedElements();
    return orderedElements.isEmpty()
        || orderedElements.size() == 1
        && StringUtils.isBlank(InternalMethods.asExpressionFragmentInternal(orderedElements.get(0)).getGosuText());
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    // An empty list sends nothing to the visitor.
    if (isEmpty()) {
      return;
    }

    text.visit(getBean());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    if (isEmpty()) {
      return Collections.emptyList();
    }

    final List<String> errors = new ArrayList<>();
    final List<ExpressionFragment> fragments = _fragment.getOrderedElements();

    // One empty element makes the whole list invalid. Errors already collected from earlier
    // elements are dropped.
    for (ExpressionFragment fragment : fragments) {
      ExpressionFragmentInternal fragmentInternal = InternalMethods.asExpressionFragmentInternal(fragment);
      if (fragmentInternal.isEmpty()) {
        return Collections.singletonList(DisplayKey.get("BizRules.Validation.ListExpression.InvalidList"));
      }

      //noinspection RedundantCollectionOperation
      errors.addAll(fragmentInternal.validate(ruleContextDefinitionProvider));
    }

    // The check for mixed element types runs only once every element validates on its own.
    if (!errors.isEmpty()) {
      return errors;
    }

    try {
      if (isMixedTypeListExpressionFragment(ruleContextDefinitionProvider)) {
        return Collections.singletonList(DisplayKey.get("BizRules.Validation.MixedElementTypesForList"));
      }
    } catch (ParseResultsException e) {
      return Collections.singletonList(DisplayKey.get("BizRules.Validation.ListExpression.InvalidList"));
    }
    return Collections.emptyList();
  }

  /**
   * @return true if the {@code ListExpressionFragment} is a mixed list, which
   * includes a mix of entity and primitives or a mix of incompatible entities
   * - no mixed primitive lists (e.g. List&lt;int&gt; with a boolean value) are allowed. otherwise false.
   */
  boolean isMixedTypeListExpressionFragment(RuleContextDefinitionProvider ruleContextDefinitionProvider) throws ParseResultsException {
    return BizRulesTypeUtils.isMixedTypeListExpressionFragment(_fragment, ruleContextDefinitionProvider);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // Returns null when the element types cannot be parsed.
    try {
      return BizRulesTypeUtils.getNormalizedListFragElementType(_fragment, ruleContextDefinitionProvider);
    } catch (ParseResultsException e) {
      return null;
    }
  }
}
