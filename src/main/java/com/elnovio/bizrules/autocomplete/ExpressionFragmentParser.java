package com.elnovio.bizrules.autocomplete;

import entity.ExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

/**
 * Provides a protocol for parsing expressions into a {@link ExpressionFragment} type that can be used for displaying
 * the expression into a proper visual form using {@link com.elnovio.bizrules.beans.ExpressionInputPanel}.
 *
 * @see ContextDefinitionAutocompleteHandler
 * @see LiteralAutocompleteHandler
 * @see DateAutocompleteHandler
 * @see ListFragmentAutocompleteHandler
 * @see VariableAutocompleteHandler
 */
public interface ExpressionFragmentParser
{
  /**
   * Sets the rule context definition provider from which contextual data (shown in the autocomplete as well as interpreted in the
   * text field upon any changes) to display and interpret.
   *
   * @param ruleContextDefinitionProvider the rule context definition provider to use during parsing operations.
   * Cannot be {@code null}.
   */
   void setRuleContextDefinitionProvider(RuleContextDefinitionProvider ruleContextDefinitionProvider);

  /**
   * Sets the expected return type for the rule.  This variable type will be used to determine what to display
   * and filter during autcomplete operations, and will also determine what to assess the text input.
   *
   * @param type the constrained type of the rule.  Cannot be {@code null}.
   */
  void setConstrainedType(IType type);

  /**
   * Parses the trimmed text as a {@link ExpressionFragment} object and returns it.
   *
   * @param text           the text to parse.  Cannot be {@code null}.
   *
   * @return the parsed fragment that corresponds to the incoming text.
   */
  ExpressionFragment parseExpressionFragment(String text);

}
