/*
 * Holds the outcome of one autocomplete lookup, its search string and suggestion items, with the
 * items exposed only through a read-only view; NO_RESULTS pairs an empty search string with no
 * items.
 */
package com.elnovio.bizrules.autocomplete;

import java.util.Collections;
import java.util.List;

public class BizRulesAutocompleteResult
{
  public static final BizRulesAutocompleteResult NO_RESULTS = new BizRulesAutocompleteResult("", Collections.emptyList());

  public BizRulesAutocompleteResult(String searchString, List<BizRulesAutocompleteSuggestionItem> suggestionItems)
  {
    _searchString = searchString;
    // The view wraps rather than copies, so later changes to the caller's list still show here,
    // and a null list throws NullPointerException.
    _suggestionItems = Collections.unmodifiableList(suggestionItems);
  }

  public String getSearchString()
  {
    return _searchString;
  }

  public List<BizRulesAutocompleteSuggestionItem> getSuggestionItems()
  {
    return _suggestionItems;
  }


  private final String _searchString;
  private final List<BizRulesAutocompleteSuggestionItem> _suggestionItems;
}
