package com.elnovio.bizrules.autocomplete;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.elnovio.bizrules.contexthelp.HelpDescription;

import gw.api.contact.AutocompleteResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the displayed information that indicates the matched autocomplete result feature.
 */
public class BizRulesAutocompleteSuggestionItem implements Comparable<BizRulesAutocompleteSuggestionItem>
{
  /**
   * Creates an {@link BizRulesAutocompleteSuggestionItem} instance from the provided data, to be consumed by the
   * BizRules autocomplete item suggestion list.
   *
   * @param autocompleteResult the source autocomplete result this item was derived from.
   * @param matchedSymbol      the symbol specified in the {@code autocompleteResult} that matched against the prefix.
   * @param hops               the number of hops between the matched symbol to the root symbol.
   * @param prefix             the text between the last delimiter and the cursor position.
   * @param isMethod           whether this item is a method.
   * @param caseSensitiveMatch whether the match is based off a case-sensitive match (exact alphabetical casing match)
   *                           or not.
   * @param matchType          the type of match that resulted in this suggestion item.
   * @param helpDescription    the help description that gives details of the matched symbol.
   */
  BizRulesAutocompleteSuggestionItem(AutocompleteResult autocompleteResult, String matchedSymbol, int hops, String prefix, boolean isMethod, boolean caseSensitiveMatch, Match.MatchType matchType, HelpDescription helpDescription)
  {
    _autocompleteResult = autocompleteResult;
    _hops = hops;
    _isMethod = isMethod;
    _helpDescription = helpDescription;
    _isCaseSensitive = caseSensitiveMatch;
    _matchType = matchType;
    _prefix = prefix;
    _matchedSymbol = matchedSymbol;
  }

  /**
   * The source autocomplete result this item was derived from.
   */
  public AutocompleteResult getAutocompleteResult()
  {
    return _autocompleteResult;
  }

  /**
   * Indicates the number of hops between the matched <strong>leaf</strong> node of the feature to the root node.
   * <p>
   * For instance, consider the following valid set of features:
   * <pre>
   * Stocks
   * \-- Tech
   *    \-- Dell
   *    \-- Apple
   * \-- Retail
   * Currency
   * \-- Yen
   * \-- Euro
   *
   * And assume we typed "e" in the autocomplete text box.
   * A suggestion item that corresponds to {@code Euro} would have 1 hop (from node {@code Euro} to {@code Currency}.
   * A suggestion {@code Dell} would have 2 hops (from node {@code Dell} to {@code Tech} to {@code Stocks}).
   * </pre>
   */
  public int getHops()
  {
    return _hops;
  }

  /**
   * Indicates whether this item originates from a method.
   */
  public boolean isMethod()
  {
    return _isMethod;
  }

  /**
   * True when the matched string is identical down to the casing.  For instance, if the search string is {@code cu}
   * and the suggestion is {@code currentuser}, while they both match, {@link #isCaseSensitive()} will only be
   * {@code true} if the matched string is {@code cu}.
   * <p>
   * When the seach string is composed of lowercase characters, any suggestion or autocomplete item that matches will
   * have {@link #isCaseSensitive()} to be {@code false} since there is no clear-cut way to ensure matching cases versus
   * non-matching cases.
   */
  public boolean isCaseSensitive()
  {
    return _isCaseSensitive;
  }

  public Match.MatchType getMatchType()
  {
    return _matchType;
  }

  public HelpDescription getHelpDescription()
  {
    return _helpDescription;
  }

  /**
   * The text between the text between the last delimiter and the cursor position.
   */
  public String getPrefix()
  {
    return _prefix;
  }

  /**
   * Returns the symbol specified in the source autocomplete result that matched the displayable text in
   * the autocomplete results list.
   */
  public String getSymbol()
  {
    return _matchedSymbol;
  }


  /**
   * Compares two {@link BizRulesAutocompleteSuggestionItem}s using the following matching logic:
   * <ol>
   *   <li>{@link #getHops} - The lower the number, the higher it is ranked</li>
   *   <li>{@link #getPrefix} - Uses case-insensitive string order</li>
   *   <li>Entity ({@link TypeKey} and typelist) refactoring support, where entity name must match exactly.</li>
   *   <li>{@link #isMethod()} - No method ranked higher than a method.</li>
   *   <li>{@link #getMatchType} - String matching type results.  "Starts-with" values always rank higher than
   *   "contains" values.</li>
   *   <li>{@link #isCaseSensitive} - A case-sensitive match almost always rank higher than a non-case-sensitive match.
   *   </li>
   *   <li>{@link #getSymbol} - Uses case-insensitive string order</li>
   * </ol>
   *
   * @param o other other autocomplete suggestion item to use for comparison.
   * @return the comparison result.
   */
  @Override
  public int compareTo(BizRulesAutocompleteSuggestionItem o)
  {
    // Identity shortcut. It gives the same result as the full chain, which would also return 0 for
    // an item compared with itself.
    if (o == this)
    {
      return 0;
    }

    // Order of precedence: fewer hops first, then prefix ignoring case. For example, an item with
    // 1 hop sorts before one with 2 hops, whatever the other fields are.
    return ComparisonChain.start()
      .compare(_hops, o._hops)
      .compare(_prefix, o._prefix, String.CASE_INSENSITIVE_ORDER)
      .compareFalseFirst(_matchType.equals(Match.MatchType.ENTITY_NAME_FULL), o._matchType.equals(Match.MatchType.ENTITY_NAME_FULL))
      .compareFalseFirst(_isMethod, o._isMethod)
      .compare(_matchType, o._matchType)
      .compareTrueFirst(_isCaseSensitive, o._isCaseSensitive)
      .compare(_matchedSymbol, o._matchedSymbol, String.CASE_INSENSITIVE_ORDER)
      .result();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    BizRulesAutocompleteSuggestionItem that = (BizRulesAutocompleteSuggestionItem) o;

    // Equality follows the sort order. Two items that differ only in autocomplete result or help
    // description are equal.
    return compareTo(that) == 0;
  }

  @Override
  public int hashCode()
  {
    // Hashes hops, method flag, case flag, match type and symbol ignoring case. The prefix,
    // autocomplete result and help description are not hashed.
    return Objects.hashCode(_hops, _isMethod, _isCaseSensitive, _matchType, foldCase(_matchedSymbol));
  }

  private static String foldCase(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    s.codePoints().forEach(cp -> sb.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp))));
    return sb.toString();
  }


  /**
   * Stylizes the incoming display text to highlight it in the autocomplete result.
   *
   * @param displayText the display text to stylize.
   */
  static String stylizeText(CharSequence displayText)
  {
    // Empty text yields "" rather than a bare pair of tags. The argument must not be null, because
    // toString is called on it.
    if (StringUtils.isEmpty(displayText.toString()))
    {
      return "";
    }

    // For example, "abc" becomes "[b][hl]abc[/hl][/b]".
    return "[b][hl]" + displayText + "[/hl][/b]";
  }


  private final AutocompleteResult _autocompleteResult;
  private final int _hops;
  private final boolean _isMethod;
  private final HelpDescription _helpDescription;
  private final boolean _isCaseSensitive;
  private final Match.MatchType _matchType;
  private final String _prefix;
  /**
   * The symbol that matched the prefix.
   */
  private final String _matchedSymbol;


  /**
   * This class provides a common interface for matching a source item for the context sensitive panel.
   * Its primary function is to provide the necessary logic for determining whether the source item should be displayed
   * or not by providing a sortable {@link BizRulesAutocompleteSuggestionItem.Match.MatchType}
   * along with the necessary information for sorting based on the provided rules.
   */
  protected static class Match
  {
    Match(boolean caseSensitive, MatchType matchType, String displayText)
    {
      this.caseSensitive = caseSensitive;
      this.matchType = matchType;
      this.displayText = displayText;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      Match match = (Match) o;

      // displayText takes no part in equality, and hashCode likewise uses only caseSensitive and
      // matchType.
      if (caseSensitive != match.caseSensitive)
      {
        return false;
      }
      return matchType == match.matchType;

    }

    @Override
    public int hashCode()
    {
      return Objects.hashCode(caseSensitive, matchType);
    }

    @Override
    public String toString()
    {
      return "Match {" +
        "caseSensitive= " + caseSensitive +
        ", matchType= " + matchType +
        '}';
    }


    final boolean caseSensitive;
    final MatchType matchType;

    /**
     * The display text tbat should be used to describe this match based on the search string.
     */
    final String displayText;

    /**
     * Declaration order is the ranking used by compareTo: type-key matches first, then starts-with
     * before contains.
     */
    enum MatchType
    {
      TYPEKEY_STARTS_WITH,
      TYPEKEY_CONTAINS,
      STARTS_WITH_FULL,
      STARTS_WITH_PARTIAL,
      CONTAINS,
      ENTITY_NAME_FULL // Refactoring Support.  Must match exactly.

    }

  }
}
