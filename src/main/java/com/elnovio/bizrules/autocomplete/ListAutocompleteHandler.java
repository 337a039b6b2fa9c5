package com.elnovio.bizrules.autocomplete;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.ListExpressionFragment;
import entity.ListExpressionFragmentJoin;

import gw.api.contact.AutocompleteResult;
import gw.api.util.TypeUtil;
import gw.internal.gosu.parser.expressions.CollectionInitializerExpression;
import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the fragment as a list of values. The list of values can be constrained by a possibly Generic
 * Collection or Array type that specifies what type each entry in the list must be. The caret position
 * determines which entry in the list will be used to provide suggestions.
 * <p>
 * Examples: Assuming String type is specified
 * <p>
 * "7y" --> { 7y } --> {"7y"}
 * ", | ,p" --> { , | ("p") } --> {, "p"}
 */
class ListAutocompleteHandler extends RulesAutocompleteHandler {

  private boolean _isTypeConstrained = false; //whether the type is constraining the list or the elements in the list
  private boolean _isArray = false;

  ListAutocompleteHandler(RulesAutocompleteHandler delegate) {
    super(delegate);
  }

  @Override
  public BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos) {
    // A token's range is inclusive at both ends, so a caret just before a comma belongs to the
    // token on its left and a caret just after it belongs to the token on its right. Tokens never
    // share a boundary because each comma takes one character.
    for (ListToken token : parseList(textSoFar)) {
      if (token.startIndex <= caretPos && token.endIndex >= caretPos) {
        // Only the token under the caret goes to the delegate, with the caret made relative to it.
        // Each suggestion is then put back between the untouched text before and after it.
        // Example: for "a, b" with the caret at 4, the token is " b" over [2,4], start is "a," and
        // end is "".
        String start = textSoFar.substring(0, token.startIndex);
        String end = textSoFar.substring(token.endIndex);
        BizRulesAutocompleteResult delegateResult = getDelegateAutocompleteResult(token.token, caretPos - token.startIndex);
        return new BizRulesAutocompleteResult(delegateResult.getSearchString(), delegateResult.getSuggestionItems().stream().map(original -> {
          AutocompleteResult autocompleteResult = original.getAutocompleteResult();
          return new BizRulesAutocompleteSuggestionItem(
                  new AutocompleteResult(start + autocompleteResult.getText() + end, autocompleteResult.getDisplayText(), false),
                  original.getSymbol(), original.getHops(), original.getPrefix(), original.isMethod(), original.isCaseSensitive(),
                  original.getMatchType(), original.getHelpDescription());
        }).collect(Collectors.toList()));
      }
    }
    // For non-blank text the last token always ends at the text length, so some token always
    // contains a caret in [0, length]. Only blank text reaches this point.
    assert (StringUtils.isBlank(textSoFar));
    return getDelegateAutocompleteResult("", 0);
  }

  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext) {
    // This handler is only used at the top of a chain, so it never receives a list context.
    Preconditions.checkArgument(listParsingContext == null);
    ArrayList<ListToken> tokens = parseList(text);
    // An unconstrained single value goes to the delegate whole, without the list wrapper.
    if (!_isTypeConstrained && tokens.size() <= 1) {
      return getDelegateParsedExpressionFragment(text, null);
    } else if (tokens.size() == 1) {
      IParsedElement parsed = compile(text).getParsedElement();
      IType parsedType = parsed.getReturnType();
      if (!parsed.hasParseIssues() && (
              TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.ITERABLE(), parsedType)
                      || parsedType.isArray())) {
        return getDelegateParsedExpressionFragment(text, null);
      }
    }

    // parse as list
    listParsingContext = new ListParsingContext(tokens);
    List<ExpressionFragment> delegateResults = new ArrayList<>();
    // A delegate may use up several tokens through a sub-context, so there can be fewer delegate
    // results than tokens.
    while (listParsingContext.hasNext()) {
      ListToken token = listParsingContext.next();
      delegateResults.add(getDelegateParsedExpressionFragment(token.token, listParsingContext));
    }

    // if the tokens have already been specified as Collection<T> then we don't need to generate this new structure
    if (!_isTypeConstrained) {
      // Unconstrained input with at most one token returned earlier.
      assert (tokens.size() > 1);
      assert (!delegateResults.isEmpty());
      if (delegateResults.size() == 1) {
        return delegateResults.get(0);
      }
    }

    ListExpressionFragment expressionFragment = new ListExpressionFragment();
    for (ExpressionFragment delegateResult : delegateResults) {
      ListExpressionFragmentJoin join = new ListExpressionFragmentJoin();
      join.setExpressionFragment(delegateResult);
      expressionFragment.getOrderedJoinElements().add(join);
    }
    expressionFragment.setGenerateArray(_isArray);

    String gosuText;
    if ("null".equals(text)) {
      gosuText = text;
    } else {
      gosuText = InternalMethods.asExpressionFragmentInternal(expressionFragment).getGosuText();
      // The array form ends in ".toTypedArray()". It is cut off so the compiled text is the bare
      // list initializer.
      if (_isArray && !gosuText.isEmpty()) {
        gosuText = gosuText.substring(0, gosuText.indexOf(".toTypedArray()"));
      }
    }

    IParsedElement parsedList = compile(gosuText).getParsedElement();
    IParsedElement deepestParsedElement = IParseTree.Search.getDeepestLocation(Collections.singletonList(parsedList.getLocation()), gosuText.length(), false)
            .getParsedElement();
    boolean isCollectionInitializerExpression = deepestParsedElement instanceof CollectionInitializerExpression;
    // Without an initializer and with at most one entry, the list structure is deleted and the
    // whole text is parsed again by the delegate.
    if (!isCollectionInitializerExpression && delegateResults.size() <= 1) {
      expressionFragment.removeAndCascade();
      return getDelegateParsedExpressionFragment(text, null);
    }

    IType elementType;
    if (isCollectionInitializerExpression) {
      CollectionInitializerExpression collectionExpr = (CollectionInitializerExpression) deepestParsedElement;
      elementType = collectionExpr.getType().getTypeParameters()[0];
    } else {
      elementType = InternalMethods.asExpressionFragmentInternal(delegateResults.get(0)).getExpressionType();
      log("Guessing the type of the list using the first element");
    }

    log("Parsed List of type: {}", elementType);
    // The expression type is an ArrayList of the element type even when an array is generated.
    InternalMethods.asExpressionFragmentInternal(expressionFragment).setExpressionType(JavaTypes.ARRAY_LIST().getParameterizedType(elementType));
    return expressionFragment;
  }

  /**
   * Splits the input list into a list of its elements. The tokens are separated by a comma (,) character
   * that is not "inside" parenthesis, or a quoted string.
   *
   * <p>
   * Ex: "\"foo, bar\", \"baz\"" --> ["\"foo, bar\"", "\"baz\""]
   * <p>
   * Ex: "(1, 2, 3), (4, 5, 6)" --> ["(1, 2, 3)", "(4, 5, 6)"]
   *
   * @param list an unparsed list, ex: ```"foo, bar, baz"```
   * @return a list of elements, ex: ```{"foo","bar","baz"}```
   */
  static ArrayList<ListToken> parseList(String list) {
    ArrayList<ListToken> results = Lists.newArrayList();
    // Blank input gives no tokens. Any other input gives at least one, and a trailing comma gives
    // an empty last token. Example: "a,b," gives "a" [0,1], "b" [2,3] and "" [4,4]. Tokens keep
    // their surrounding spaces.
    if (StringUtils.isBlank(list)) {
      return results;
    }

    int nestingLevel = 0; // count the parenthesis to help handle nested lists
    int lastEnd = 0;
    boolean evenQuotes = true;
    for (int i = 0; i < list.length(); i++) {
      if (list.charAt(i) == ',' && nestingLevel == 0 && evenQuotes) {
        results.add(new ListToken(list.substring(lastEnd, i), lastEnd, i));
        lastEnd = i + 1;
      } else if (list.charAt(i) == '(' && evenQuotes) {
        nestingLevel++;
      } else if (list.charAt(i) == ')' && evenQuotes) {
        nestingLevel--;
      } else if (list.charAt(i) == '"' && (i== 0 || list.charAt(i - 1) != '\\')) {
        evenQuotes = !evenQuotes;
      }
    }
    String finalToken = list.substring(lastEnd, list.length());
    results.add(new ListToken(finalToken, lastEnd, list.length()));

    return results;
  }

  /**
   * token equals the source text's substring(startIndex, endIndex).
   */
  final static class ListToken {

    final String token;
    final int startIndex;
    final int endIndex;

    private ListToken(String token, int startIndex, int endIndex) {
      this.token = token;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
    }
  }

  /**
   * Set the type that the parsed fragment is supposed to be structurally assignable to. If the specified
   * type is a {@link java.util.Collection} or {@link Object Object[]} then the elements of the list must each be
   * structurally assignable to that parameter type. otherwise we assume that the list itself must be
   * structurally assignable to that type.
   */
  @Override
  public void setConstrainedType(IType type) {
    // support that it's parameterized
    if (type != null) {
      // Collections are checked before arrays. The super call passes the element type on to the
      // delegates, so each entry is parsed against it. A null type leaves all state unchanged.
      if (TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.COLLECTION(), type)) {
        super.setConstrainedType(type.getTypeParameters()[0]);
        _isTypeConstrained = true;
        _isArray = false;
      } else if (type.isArray()) {
        super.setConstrainedType(type.getComponentType());
        _isTypeConstrained = true;
        _isArray = true;
      } else {
        super.setConstrainedType(type);
        _isTypeConstrained = false;
        _isArray = false;
      }
    }
  }

}
