/*
 * Builds a property reference fragment by splitting dotted text at its last dot into a root
 * expression and a property name. It learns the fragment's type by asking the delegate, a
 * GosuAutocompleteHandler by default, to parse the full property. Autocomplete is passed straight
 * to the delegate; the original-value flag is read at parse time, so set it before parsing.
 */
package com.elnovio.bizrules.autocomplete;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.PropertyReferenceExpressionFragment;

import gw.lang.reflect.IType;

/**
 * Defines the autocomplete behavior for a property reference.
 */
public class PropertyReferenceAutocompleteHandler extends RulesAutocompleteHandler {

  private boolean _useOriginalValue;

  public PropertyReferenceAutocompleteHandler() {
    this(new GosuAutocompleteHandler());
  }

  @VisibleForTesting
  public PropertyReferenceAutocompleteHandler(RulesAutocompleteHandler delegate) {
    super(delegate);
  }

  @Override
  public BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos) {
    return getDelegateAutocompleteResult(textSoFar, caretPos);
  }

  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext) {
    PropertyReferenceExpressionFragment result = new PropertyReferenceExpressionFragment();
    result.setGenerateOriginalValue(_useOriginalValue);
    // Null text yields a fragment carrying only the original-value flag, with no expression type
    // set.
    if (text == null) {
      return result;
    }
    int lastDot = text.lastIndexOf('.');
    // Example: "policy.Account.Name" gives root "policy.Account" and property "Name"; text with no
    // dot, or a dot only at index 0, becomes the whole root.
    if (lastDot > 0) {
      String rootExpression = text.substring(0, lastDot);
      result.setRootObjectExpressionAndDenorm(rootExpression);
      result.setPropertyNameAndDenorm(text.substring(lastDot+1));
    } else {
      result.setRootObjectExpressionAndDenorm(text);
    }
    determineCurrentExpressionType(result);
    return result;
  }

  public void determineCurrentExpressionType(PropertyReferenceExpressionFragment fragment) {
    // The delegate's fragment is temporary: its type is copied onto this fragment and then it is
    // removed with its dependents.
    ExpressionFragment fullParsed = getDelegateParsedExpressionFragment(fragment.getFullProperty(), null);
    IType propertyType = InternalMethods.asExpressionFragmentInternal(fullParsed).getExpressionType();
    InternalMethods.asExpressionFragmentInternal(fragment).setExpressionType(propertyType);
    fullParsed.removeAndCascade();
  }

  public void setUseOriginalValue(boolean originalValue) {
    _useOriginalValue = originalValue;
  }

  public boolean doesUseOriginalValue() {
    return _useOriginalValue;
  }
}
