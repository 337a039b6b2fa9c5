package com.elnovio.bizrules.autocomplete;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandler;

import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;

import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

/**
 * An {@link ExpressionFragmentParser} implementation that creates a {@link GosuTemplateExpressionFragment} every time
 * the {@link #parseExpressionFragment(String, ListParsingContext)} method is called.  Additionally, autocomplete
 * operations is delegated to {@link GosuAutocompleteHandler}.
 */
public class GosuTemplateAutocompleteHandler extends GosuAutocompleteHandler
{
  public GosuTemplateAutocompleteHandler()
  {
  }

  @VisibleForTesting()
  public GosuTemplateAutocompleteHandler(ContextDefinitionAwareCompiler compiler, FeatureVisibilityHandler visibilityHandler)
  {
    super(compiler, visibilityHandler);
  }

  @Override
  protected ParseResult compile(String text)
  {
    ParseResult result;
    try
    {
      result = new ParseResult(_compiler.getBizRulesCompiler().parseTemplate(_compiler.getSymbolTable(), text).getParsedElement(), false);
    }
    catch (ParseResultsException e)
    {
      // A syntax error still yields the parsed element, flagged as erroneous, so autocomplete can
      // work on incomplete templates.
      result = new ParseResult(e.getParsedElement(), true);
    }

    return result;
  }

  @Override
  public void setConstrainedType(IType type)
  {
    // Only String is accepted; any other type throws. The type itself is not stored.
    if (!type.equals(JavaTypes.STRING()))
    {
      throw new IllegalArgumentException("Template must be of String type, not: " + type.getName());
    }
  }

  /**
   * Created a {@link GosuTemplateExpressionFragment} instance with the {@link GosuTemplateExpressionFragment#setTemplateText(String)}
   * set with the provided {@code text} argument.
   */
  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext)
  {
    // Every call yields a template fragment holding the raw text, with no parsing or validation.
    GosuTemplateExpressionFragment fragment = new GosuTemplateExpressionFragment();
    fragment.setTemplateText(text);
    return fragment;
  }
}
