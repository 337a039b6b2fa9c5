package com.elnovio.bizrules.autocomplete;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.commons.metadata.MetadataDependencies;
import com.elnovio.commons.metadata.i18n.config.GWLocale;

import entity.DateExpressionFragment;
import entity.ExpressionFragment;

/**
 * An {@link ExpressionFragmentParser} implementation that attempts to derive the fragment entity's date attribute based
 * on the regex patterns of {@link GWLocaleDateTester}, as well as attempting to parse the user-input date with
 * {@link GWLocale}'s {@link GWDateFormat}'s pattern. If a date is successfully parsed, a {@link DateExpressionFragment}
 * is returned.
 */
public class DateAutocompleteHandler extends RulesAutocompleteHandler
{
  public DateAutocompleteHandler(RulesAutocompleteHandler delegate)
  {
    // The locale is read once, at construction, and the tester comes from the shared per-locale
    // cache.
    this(delegate, MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale(), true);
  }

  @VisibleForTesting
  DateAutocompleteHandler(RulesAutocompleteHandler delegate, GWLocale locale, boolean cache)
  {
    super(delegate);
    _localeDateTester = GWLocaleDateTester.getGWLocaleDateTester(locale, cache);
  }

  @Override
  public BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos)
  {
    // Autocomplete is passed through unchanged; this handler only affects parsing.
    return getDelegateAutocompleteResult(textSoFar, caretPos);
  }

  /**
   * If the text provided attempts to be a {@link java.util.Date} object with this class's {@link java.util.Locale},
   * then a {@link DateExpressionFragment} object is returned.  Otherwise, returns
   * {@link RulesAutocompleteHandler#getDelegateParsedExpressionFragment(String, ListParsingContext)}.
   *
   * @return a {@link DateExpressionFragment} if the text provided attempts to be a date fragment with this class's
   * {@link java.util.Locale}, otherwise returns
   * {@link RulesAutocompleteHandler#getDelegateParsedExpressionFragment(String, ListParsingContext)}.
   */
  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext)
  {
    // A one-element array lets the lambda hand back a result, because locals captured by a lambda
    // must be effectively final.
    DateExpressionFragment[] fragment = new DateExpressionFragment[1];

    _localeDateTester.attemptToParseDate(text, result -> {
      if (result.isRegexMatched() && result.getParsedDate() != null)
      {
        fragment[0] = new DateExpressionFragment();
        fragment[0].setDateValue(result.getParsedDate());
        // Returning true stops the remaining testers, so the first tester that yields a date wins.
        return true;
      }
      return false;
    });

    // Falls back to the delegate when no tester produced a date. This includes blank text and
    // locales with no testers.
    return fragment[0] != null ? fragment[0] : getDelegateParsedExpressionFragment(text, listParsingContext);
  }


  private final GWLocaleDateTester _localeDateTester;
}
