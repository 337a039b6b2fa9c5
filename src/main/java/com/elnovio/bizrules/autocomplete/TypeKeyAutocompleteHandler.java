/*
 * Offers quoted type key suggestions and parses typed type key names whenever the constrained type
 * resolves to a type list, and hands every other case to the delegate handler. setConstrainedType
 * must run first: it fills the shared display-string-to-key map and `_typeList`, or clears both.
 * getAutocompleteResult matches the text before the caret against every key's suggestion string
 * and puts the sorted matches ahead of the delegate's suggestions. parseExpressionFragment tries
 * an exact display-string lookup first, joining following list tokens with commas when needed, and
 * falls back to the delegate.
 */
package com.elnovio.bizrules.autocomplete;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elnovio.bizrules.codegenerator.TypeKeyExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.contexthelp.HelpDescription;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.api.contact.AutocompleteResult;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Autocomplete handler for TypeKeys. Fulfills the getAutocompleteResult and parseExpressionFragment methods in a
 * relatively small, isolated class, while passing all other calls to the delegate.
 */
public class TypeKeyAutocompleteHandler extends RulesAutocompleteHandler{
  /**
   * Used as the plain display prefix of every suggestion and to detect a quote the user has
   * already typed.
   */
  private static final String DOUBLE_QUOTE = "\"";
  
  /**
   * Non-null exactly while the map below holds entries, because both are filled together and
   * cleared together, so findMatchingTypeKey can rely on it after a map hit.
   */
  private ITypeList _typeList;
  /**
   * Keyed by display string, so two keys with the same display string keep only the last one put;
   * HashMap iteration order is unspecified, which is why results are sorted later.
   */
  private Map<String, TypeKey> _typeCodeDisplayNameToCode = Maps.newHashMap();
  
  public TypeKeyAutocompleteHandler(RulesAutocompleteHandler delegate) {
    super(delegate);
  }

  @Override
  public void setConstrainedType(IType type) {
    // The superclass gets the type even when it turns out not to be a type list, so the delegate
    // still sees it.
    super.setConstrainedType(type);
    IType typeToTest = null;
    // A null type leaves typeToTest null, the instanceof check below fails, and the state is
    // reset.
    if (type != null) {
      try {
         typeToTest = TypeSystem.parseTypeLiteral(type.getName());
      } catch (RuntimeException e) {
        notATypeKey();
        return;
      }
    }
    if (typeToTest instanceof ITypeList) {
      ITypeList<?> list = (ITypeList) typeToTest;
      // Clears keys left over from a previously set list before the new list's keys are added.
      _typeCodeDisplayNameToCode.clear();
      for (Object val : list.getTypeKeys(false)) {
        TypeKey key = (TypeKey) val;
        _typeCodeDisplayNameToCode.put(TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeyDisplayString(key), key);
      }
      _typeList = list;
    } else {
      notATypeKey();
    }
  }

  private void notATypeKey() {
    _typeList = null;
    _typeCodeDisplayNameToCode.clear();
  }
  
  @Override
  public BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos) {
    List<BizRulesAutocompleteSuggestionItem> autocompleteResults = Lists.newArrayList();

    // caretPos must lie between 0 and the text length, or substring throws; stripping means
    // leading spaces don't stop a match.
    String currentPartialSymbolOrigCase = StringUtils.strip(textSoFar.substring(0, caretPos));
    String prefix = DOUBLE_QUOTE;
    String currentPartialSymbol = currentPartialSymbolOrigCase.toLowerCase();
    // A typed leading quote is dropped from the search text and the prefix is shown highlighted
    // instead; for example "\"op" searches for "op".
    if (currentPartialSymbol.startsWith(DOUBLE_QUOTE)) {
      currentPartialSymbol = currentPartialSymbol.substring(1);
      prefix = BizRulesAutocompleteSuggestionItem.stylizeText(DOUBLE_QUOTE);
    }
    // True when nothing, or only a quote, has been typed; every key is then listed.
    boolean displayAll = currentPartialSymbol.isEmpty();
    
    for (String keyName : _typeCodeDisplayNameToCode.keySet()) {
      TypeKey typeKey = _typeCodeDisplayNameToCode.get(keyName);
      String suggestion = TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeySuggestionString(typeKey);
      String suggestionLowerCase = suggestion.toLowerCase();
      StringBuilder displayTextBuilder = new StringBuilder(prefix);
      // Both sides are lowercase, so matching ignores case; -1 means no match.
      int indexOf = suggestionLowerCase.indexOf(currentPartialSymbol);
      if (displayAll) {
        // The suggestion's own leading quote is replaced by the prefix chosen above.
        displayTextBuilder.append(suggestion.substring(1));
        // The completion is the key's display string followed by whatever text came after the
        // caret, so that trailing text is kept.
        autocompleteResults.add(new BizRulesAutocompleteSuggestionItem(
                new AutocompleteResult(TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeyDisplayString(typeKey) + textSoFar.substring(caretPos), displayTextBuilder.toString(), true),
                suggestion,
                0,
                "",
                false,
                false,
                BizRulesAutocompleteSuggestionItem.Match.MatchType.TYPEKEY_STARTS_WITH,
                HelpDescription.forTypeKey(typeKey)));
      }
      else if (indexOf > 0) {
        // Index 0 is the suggestion's leading quote, so only matches at index 1 or later count;
        // the matched span is highlighted.
        displayTextBuilder.append(stylize(suggestion, indexOf, indexOf + currentPartialSymbol.length()));
        autocompleteResults.add(new BizRulesAutocompleteSuggestionItem(
                new AutocompleteResult(TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeyDisplayString(typeKey) + textSoFar.substring(caretPos), displayTextBuilder.toString(), true),
                suggestion,
                0,
                "",
                false,
                false,
                // The suggestion begins with a quote, so a match at index 1 means the suggestion starts with the
                // current symbol, whereas a match further in means it only contains it.
                indexOf == 1 ? BizRulesAutocompleteSuggestionItem.Match.MatchType.TYPEKEY_STARTS_WITH : BizRulesAutocompleteSuggestionItem.Match.MatchType.TYPEKEY_CONTAINS,
                HelpDescription.forTypeKey(typeKey)));
      }
    }

    // Only the type key items are sorted; the delegate's items are appended afterwards in their
    // own order, so type keys always come first.
    Collections.sort(autocompleteResults);
    autocompleteResults.addAll(getDelegateAutocompleteResult(textSoFar, caretPos).getSuggestionItems());
    return new BizRulesAutocompleteResult(currentPartialSymbolOrigCase, autocompleteResults);
  }

  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext) {
    ExpressionFragment typeKeyFrag = findMatchingTypeKey(text, listParsingContext);
    // A type key match wins, and the delegate parses only when no key matched.
    return typeKeyFrag == null ? getDelegateParsedExpressionFragment(text, listParsingContext) : typeKeyFrag;
  }

  private ExpressionFragment findMatchingTypeKey(String text, ListParsingContext listParsingContext) {
    // The lookup is exact and case-sensitive on the stripped text; only surrounding whitespace is
    // ignored.
    TypeKey match = _typeCodeDisplayNameToCode.get(StringUtils.strip(text));
    if (match != null) {
      if (listParsingContext != null) {
        listParsingContext.consumeTokens();
      }
      TypeKeyExpressionFragment typeKeyFrag = new TypeKeyExpressionFragment();
      typeKeyFrag.setCode(match.getCode());
      typeKeyFrag.setListName(_typeList.getRelativeName());
      // The fragment's expression type becomes the whole type list, not the single key.
      InternalMethods.asExpressionFragmentInternal(typeKeyFrag).setExpressionType(_typeList);
      return typeKeyFrag;
    } else if (listParsingContext != null) {
      // With no match, the next list token is appended after a comma and the lookup retried, so a
      // display string that contains commas can match; for example "A" then "A,B". The recursion
      // stops and returns null when the tokens run out.
      ListParsingContext restContext = listParsingContext.getContextStartingFromNextElement();
      if (restContext.hasNext()) {
        return findMatchingTypeKey(text + "," + restContext.next().token, restContext);
      }
    }
    return null;
  }
  
  private String stylize(String suggestion, int startIndex, int endIndex) {
    // Character 0, the quote, is dropped because the caller's prefix supplies it, so startIndex
    // must be at least 1; for a match at 1 of length 2 the result is an empty head, characters 1
    // to 3 highlighted, and then the rest.
    return suggestion.substring(1, startIndex) + BizRulesAutocompleteSuggestionItem.stylizeText(suggestion.substring(startIndex, endIndex)) + suggestion.substring(endIndex);
  }
  
}
