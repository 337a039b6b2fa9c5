package com.elnovio.bizrules.autocomplete;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.contexthelp.HelpSessionUtil;
import com.elnovio.bizrules.system.profiler.BizRuleProfilerTag;

import entity.ExpressionFragment;

import gw.api.contact.AbstractAutoCompleteHandler;
import gw.api.contact.AutocompleteHandler;
import gw.api.contact.AutocompleteResult;
import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract superclass of all the fragment parsers.  Handles the autocomplete for a fragment.
 * Each concrete subclass has a single role.
 *
 * <p>
 * This works as a "chain of responsibility" where delegating handlers can say "don't know how to respond to this
 * input" (e.g. in the case of Gosu code) and handlers responsible for a specific role (e.g. {@link DateAutocompleteHandler})
 * can respond to those types of inputs and ignore the others.
 */
public abstract class RulesAutocompleteHandler extends AbstractAutoCompleteHandler implements ExpressionFragmentParser, AutocompleteHandler {

  /**
   * Null ends the chain. Delegate calls then throw IllegalStateException.
   */
  private final RulesAutocompleteHandler _delegate;
  protected final ContextDefinitionAwareCompiler _compiler;
  private IType _constrainedType;

  protected RulesAutocompleteHandler(RulesAutocompleteHandler delegate) {
    // Each handler in the chain gets its own compiler.
    this(delegate, new ContextDefinitionAwareCompiler());
  }

  public RulesAutocompleteHandler(RulesAutocompleteHandler delegate, ContextDefinitionAwareCompiler compiler) {
    _delegate = delegate;
    _compiler = compiler;
  }

  @Override
  public void setRuleContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider) {
    // The provider is passed down the chain so every handler's compiler resolves the same context
    // symbols.
    if (_delegate != null) {
      _delegate.setRuleContextDefinitionProvider(contextDefinitionProvider);
    }
    _compiler.setRuleContextDefinitionProvider(contextDefinitionProvider);
  }

  /**
   * Constrains the type that the parsed fragment is expected to have. The type is also passed on to the delegate.
   */
  @Override
  public void setConstrainedType(IType type) {
    // The type is passed down the chain. ListAutocompleteHandler calls this with the element type
    // rather than the collection type.
    if (_delegate != null) {
      _delegate.setConstrainedType(type);
    }
    _constrainedType = type;
  }

  public IType getConstrainedType() {
    return _constrainedType;
  }

  /**
   * This is responsible for compiling the provided program. We need to catch the ParseResultsException separately
   * here because the parse results are still valid even when exceptions are thrown, so we want to make sure that
   * we still return the parse results.
   *
   * @param text the raw text
   * @return A {@link ParseResult} containing the parse tree and potential errors
   */
  protected ParseResult compile(String text) {
    ParseResult result;
    try {
      result = new ParseResult(_compiler.compile(text), false);
    } catch (ParseResultsException e) {
      // The exception still carries the parse tree, so the result is kept and marked as having
      // errors.
      result = new ParseResult(e.getParsedElement(), true);
    }
    return result;
  }

  /**
   * Return an array containing autocomplete suggestions for the expression starting with the specified text
   * fragment. Includes autocomplete work done by delegate handlers.
   * <p>
   * This method is final. Implement {@link #getAutocompleteResult(String, int)} when creating new handlers.
   *
   * @param textSoFar partial fragment of arbitrarily typed text that is logically being built up into
   *                  a payload string
   * @param caretPos position in text where insertion point is. Greater than or equal to 0 and less than =
   *                 the length of the text String.
   * @param o other optional parameters.
   * @return array of autocomplete suggestions
   */
  public final AutocompleteResult[] getSuggestions(String textSoFar, int caretPos, Object... o) {
    BizRulesAutocompleteResult result;
    // try-with-resources pops the profiler frame even when the handler throws.
    try (final ProfilerFrame ignored = Profiler.push(BizRuleProfilerTag.RULES_AUTOCOMPLETE)) {
      result = getAutocompleteResult(textSoFar, caretPos);
    }
    // The help session receives every suggestion, including duplicates, because deduplication
    // happens afterwards.
    HelpSessionUtil.setSearchString(result.getSearchString());
    HelpSessionUtil.setHelpDescriptions(result.getSuggestionItems());
    List<BizRulesAutocompleteSuggestionItem> uniqueSuggestions = getUniqueSuggestionItems(result);
    return uniqueSuggestions.stream().map(BizRulesAutocompleteSuggestionItem::getAutocompleteResult)
            .toArray(AutocompleteResult[]::new);
  }

  /**
   * Suggestions are kept in order and compared by display text only, and the first occurrence
   * wins. Two different texts with the same display text keep only the first.
   */
  @VisibleForTesting
  static List<BizRulesAutocompleteSuggestionItem> getUniqueSuggestionItems(BizRulesAutocompleteResult result) {
    // Remove items with the same display text, keeping the first occurrence.
    Set<String> uniqueDisplayTexts = new HashSet<>();
    return result.getSuggestionItems().stream().filter(suggestion -> {
      String displayText = suggestion.getAutocompleteResult().getDisplayText();
      if (uniqueDisplayTexts.contains(displayText)) {
        return false;
      }
      uniqueDisplayTexts.add(displayText);
      return true;
    }).collect(Collectors.toList());
  }

  public abstract BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos);

  /**
   * Calls the delegate's getAutocompleteResult, throwing and exception if there is no delegate
   *
   * @param text partial fragment of arbitrarily typed text that is logically being built up into
   *             a payload string
   * @param caretPos position in text where insertion point is. Greater than or equal to 0 and less than =
   *                 the length of the text String.
   * @return the autocomplete result of the delegate
   */
  protected BizRulesAutocompleteResult getDelegateAutocompleteResult(String text, int caretPos) {
    if (_delegate == null) {
      throw new IllegalStateException("cannot invoke null delegate");
    }
    return _delegate.getAutocompleteResult(text, caretPos);
  }

  /**
   * The public entry point always starts without a list context.
   */
  @Override
  public final ExpressionFragment parseExpressionFragment(String text) {
    return parseExpressionFragment(text, null);
  }

  protected abstract ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext);

  protected ExpressionFragment getDelegateParsedExpressionFragment(String text, ListParsingContext listParsingContext) {
    if (_delegate == null) {
      throw new IllegalStateException("cannot invoke null delegate");
    }
    return _delegate.parseExpressionFragment(text, listParsingContext);
  }

  protected Set<String> getContextSymbolNames() {
    return _compiler.getContextSymbolNames();
  }

  protected Set<String> getRuleVariableNames() {
    return _compiler.getRuleVariableNames();
  }

  /**
   * Returns whether more results exist. Always returns false.
   *
   * @return whether or not more results exist for this autocomplete handler
   */
  public final boolean moreResultsExist() {
    return false;
  }

  /**
   * Returns whether the autocompletion popup should stop all user input until an option is chosen.
   * The default implementation always returns false. Subclasses can override to stop user input.
   *
   * @return whether or not user input should be stopped
   */
  public boolean waitForKeypress() {
    return false;
  }

  @VisibleForTesting
  ContextDefinitionAwareCompiler getCompiler() {
    return _compiler;
  }

  /**
   * The result of the "compile" step. The resulting parse tree, along with an indication of if it has errors
   */
  protected static class ParseResult {
    private IParsedElement _parsedElement;
    private boolean _hasErrors;

    public ParseResult(IParsedElement parseResult, boolean hasErrors) {
      _parsedElement = parseResult;
      _hasErrors = hasErrors;
    }

    IParsedElement getParsedElement() {
      return _parsedElement;
    }

    boolean hasErrors() {
      return _hasErrors;
    }
  }

  /**
   * Wrapper for logging at debug level to the
   * {@link gw.bizrules.BizRulesLoggerCategory#BIZRULES_AUTOCOMPLETE} log category
   *
   * @param logMessage the message
   */
  protected static void log(Object logMessage) {
    BizRulesLoggerCategory.BIZRULES_AUTOCOMPLETE.debug("{}", logMessage);
  }

  /**
   * Wrapper for logging at debug level to the
   * {@link gw.bizrules.BizRulesLoggerCategory#BIZRULES_AUTOCOMPLETE} log category
   *
   * @param format format string compatible with {@code Logger.debug(String, Object...)}
   * @param logArguments the message args
   */
  protected static void log(String format, Object... logArguments) {
    BizRulesLoggerCategory.BIZRULES_AUTOCOMPLETE.debug(format, logArguments);
  }
}
