/*
 * Computes as-you-type autocomplete suggestions for Gosu expression text at a caret position, and
 * parses expression text into a fragment that carries its return type. getAutocompleteResult
 * compiles the text, finds the deepest parse-tree node under the caret and dispatches on its kind
 * to handlers that work out the partial symbol being typed and the span of text a suggestion
 * replaces. Those handlers end in either top-level suggestions (context symbols plus the
 * true/false/null keywords) or member suggestions for a root type, which walk properties
 * recursively up to a configured hop count while a shared visited set of entity types prevents
 * revisits. Visible property and method sets are cached per type in caches taken from the compiler
 * and reused across calls. Each suggestion carries the full replacement text for the field, not
 * just the inserted word.
 */
package com.elnovio.bizrules.autocomplete;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.autocomplete.BizRulesAutocompleteSuggestionItem.Match;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandler;
import com.elnovio.bizrules.contexthelp.HelpDescription;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypeUtils;
import com.elnovio.pl.system.database.metadata.TableMetadata;

import entity.CodeExpressionFragment;
import entity.ExpressionFragment;

import gw.api.contact.AutocompleteResult;
import gw.api.locale.DisplayKey;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.entity.IEntityType;
import gw.entity.ITypeList;
import gw.internal.gosu.parser.Expression;
import gw.internal.gosu.parser.ParsedElement;
import gw.internal.gosu.parser.expressions.ArgumentListClause;
import gw.internal.gosu.parser.expressions.ArrayAccess;
import gw.internal.gosu.parser.expressions.BeanMethodCallExpression;
import gw.internal.gosu.parser.expressions.Identifier;
import gw.internal.gosu.parser.expressions.MemberAccess;
import gw.internal.gosu.parser.expressions.MethodCallExpression;
import gw.internal.gosu.parser.expressions.NotAWordExpression;
import gw.internal.gosu.parser.expressions.TypeLiteral;
import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.ISymbol;
import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.parser.expressions.IMemberAccessExpression;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.java.JavaTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * As-you-type autocomplete handler for the Gosu language. Provides 2 kinds of completions:
 * <pre>
 *   1) Leafsearch:
 *        - Matches the current search text against context symbols and their properties and methods
 *        - Multi-hop search, limited by the BizRulesLeafSearchNumOfHops configuration parameter
 *        - Matches properties also by the name of their entity or typelist type
 *   2) Intellisense:
 *        - Uses the Gosu parser to provide suggestions as the user types
 * </pre>
 */
public class GosuAutocompleteHandler extends RulesAutocompleteHandler {

  /**
   * Display key for the "(type name)" annotation added when a property matches by the name of its
   * entity or typelist type rather than by its own name.
   */
  private static final String TYPE_MATCH_DISPLAY = "BizRules.LeafSearch.TypeMatch";
  
  /**
   * To prevent running slow leaf searches that match too many things, the minimum number of characters in the
   * prefix of text before the current cursor needs to be this many characters.
   * <p/>
   * Intellisense, i.e. suggestions when typing the full entity name (e.g. "Claim.") is not affected by this.
   */
  private static final int MIN_LEAFSEARCH_STRING_LENGTH = 3;
  /**
   * Properties of a type that the visibility handler does not hide; filled lazily on the first
   * lookup of each type and emptied by clearVisibilityCache.
   */
  private final Cache<IType, Set<IPropertyInfo>> _visiblePropertiesCache;
  /**
   * Same as the property cache but for methods; this one is consulted on every member search, even
   * when properties are not requested.
   */
  private final Cache<IType, Set<IMethodInfo>> _visibleMethodsCache;
  /**
   * Consulted only when a type's members are missing from the caches, so a change in what it hides
   * is not seen until the caches are cleared.
   */
  private final FeatureVisibilityHandler _visibilityHandler;


  /**
   * Default constructor
   */
  public GosuAutocompleteHandler() {
    // Builds a new compiler and takes the visibility handler from the dependency provider, then
    // delegates so both constructors bind the caches the same way.
    this(new ContextDefinitionAwareCompiler(), BizRulesDependencies.getFeatureVisibilityHandlerProvider().getFeatureVisibilityHandler());
  }

  /**
   * Constructor useful for unit tests
   */
  @VisibleForTesting
  public GosuAutocompleteHandler(ContextDefinitionAwareCompiler compiler, FeatureVisibilityHandler visibilityHandler) {
    super(null, compiler);
    _visibilityHandler = visibilityHandler;
    // The caches are obtained from the compiler rather than created here, so handlers built on the
    // same compiler reuse the same cached entries.
    _visiblePropertiesCache = compiler.getBizRulesCompiler().getVisiblePropertiesCache();
    _visibleMethodsCache = compiler.getBizRulesCompiler().getVisibleMethodsCache();
  }

  @Override
  public ExpressionFragment parseExpressionFragment(String text, ListParsingContext listParsingContext) {
    CodeExpressionFragment expressionResult = new CodeExpressionFragment();
    IType expressionType;
    // Null text leaves the code text unset and types the fragment as Object.
    if (text != null) {
      expressionResult.setCodeText(text);
      ParseResult parseResult = compile(text);
      // Any compile error falls back to Object rather than using the return type of a possibly
      // incomplete parse tree.
      if (parseResult.hasErrors()) {
        expressionType = JavaTypes.OBJECT();
      } else {
        IParsedElement rootParsedElement = parseResult.getParsedElement();
        expressionType = rootParsedElement.getReturnType();
      }
    } else {
      expressionType = JavaTypes.OBJECT();
    }
    // The expression type is written through the internal view of the fragment, after the code
    // text, so both branches end with a type set.
    InternalMethods.asExpressionFragmentInternal(expressionResult).setExpressionType(expressionType);
    return expressionResult;
  }

  // Want auto-complete done on each key press
  @Override
  public final boolean waitForKeypress() {
    return true;
  }

  @Override
  public BizRulesAutocompleteResult getAutocompleteResult(String textSoFar, int caretPos) {
    log("textSoFar: {}", textSoFar);

    // The text is compiled even when incomplete; the parse tree of an erroneous compile is still
    // searched below.
    ParseResult parseResult = compile(textSoFar);
    IParsedElement rootParsedElement = parseResult.getParsedElement();

    List<BizRulesAutocompleteSuggestionItem> results = new ArrayList<>();
    // Returned as the filter text with the suggestions; it stays empty for blank input and for
    // node kinds no branch handles.
    String currentPartialSymbol = "";

    // With an empty partial symbol every context symbol matches as a prefix, the leaf search and
    // keywords are skipped, and offsets 0/0 make each replacement the symbol followed by the
    // original text.
    if (textSoFar.trim().equals("")) {
      log("Suggestions when text field is empty or blank");
      // Text field is empty or only blanks
      suggestTopLevelSymbols(textSoFar, currentPartialSymbol, false, 0, 0, results);
    } else {
      // Handle case where text is nonempty, some new text will replace everything in text after the caret
      IParseTree deepestLocation = IParseTree.Search.getDeepestLocation(
          Collections.singletonList(rootParsedElement.getLocation()), caretPos, false);
      log(new ParseTreePrinter(rootParsedElement.getLocation(), deepestLocation, parseResult.hasErrors()));
      // No node covers the caret. A template holding only "${", "}" and blanks (e.g. "${}" with
      // caret 2) gets top-level symbols inserted at the caret, giving "${symbol}"; any other text
      // yields no suggestions, only a filter word.
      if (deepestLocation == null) {
        if (rootParsedElement instanceof NotAWordExpression && textSoFar.replaceAll("\\$\\{", "").replaceAll("\\}", "").trim().equals("")) {
          log("Root is NotAWordExpression and textSoFar is blank. We must be parsing an empty Gosu template");
          suggestTopLevelSymbols(textSoFar, currentPartialSymbol, false, caretPos, caretPos, results);
        } else {
          // Use the last word typed before the caret as the filter text
          int idx = Math.max(textSoFar.lastIndexOf(' ', caretPos - 1), textSoFar.lastIndexOf('}', caretPos - 1));
          // The filter is the text after the last space or '}' before the caret; e.g. "a.b foo"
          // with caret 7 gives idx 3 and "foo", and if neither character occurs idx is -1 and the
          // filter starts at 0.
          currentPartialSymbol = textSoFar.substring(idx + 1, caretPos);
        }
        // Suggestions are sorted by the items' own ordering before every return.
        Collections.sort(results);
        return new BizRulesAutocompleteResult(currentPartialSymbol, results);
      }
      IParsedElement deepestParsedElement = deepestLocation.getParsedElement();
      if (deepestParsedElement instanceof Identifier) {
        Identifier identifier = (Identifier) deepestParsedElement;
        if (parseResult.hasErrors() && identifier.getParent() instanceof BeanMethodCallExpression && ((BeanMethodCallExpression)identifier.getParent()).getStartOffset() < caretPos) {
          // With parse errors, the deepest Identifier may belong to a BeanMethodCallExpression that starts before the caret
          //   (e.g. Car.Driver. yields "Driver" as the Identifier), so handle the whole method call instead.
          currentPartialSymbol = handleBeanMethodCallExpression(deepestLocation, textSoFar, caretPos, (BeanMethodCallExpression) identifier.getParent(), results);
        } else {
          // Without that error case, a plain identifier is completed as a top-level symbol using
          // its symbol's display name.
          currentPartialSymbol = handleIdentifier(textSoFar, caretPos, identifier, results);
        }
      } else if (deepestParsedElement instanceof MemberAccess) {
        MemberAccess memberAccess = (MemberAccess) deepestParsedElement;
        // A member access such as "claim.Na" offers both properties and methods of the root type
        // (suggestProperties true).
        currentPartialSymbol = handleMemberAccessAndBeanMethodCall(deepestLocation, textSoFar, caretPos, memberAccess, true, results);
      } else if (deepestParsedElement instanceof BeanMethodCallExpression) {
        // A bean method call offers only methods; an unresolved one is routed to the errant-call
        // handling inside.
        currentPartialSymbol = handleBeanMethodCallExpression(deepestLocation, textSoFar, caretPos, (BeanMethodCallExpression) deepestParsedElement, results);
      } else if (deepestParsedElement instanceof MethodCallExpression) {
        MethodCallExpression methodCall = (MethodCallExpression) deepestParsedElement;
        // A free function call completes its function name as a top-level symbol.
        currentPartialSymbol = handleMethodCall(textSoFar, caretPos, methodCall, results);
      } else if (caretPos >= 2 && textSoFar.charAt(caretPos - 2) == '$' && textSoFar.charAt(caretPos - 1) == '{') {
        // Could be inside a Gosu template, right after an opening "${"
        log("At the start of an open pattern in a Gosu template");
        // Right after an opening "${", e.g. "x ${" with caret 4, suggestions are inserted at the
        // caret and all surrounding text is kept.
        currentPartialSymbol = "";
        suggestTopLevelSymbols(textSoFar, currentPartialSymbol, false, caretPos, caretPos, results);
      } else {
        log("Deepest parsed element not handled: {}", deepestParsedElement.getClass().getSimpleName());
        // For a type literal, suggest top-level symbols matching the type name
        if (deepestParsedElement instanceof TypeLiteral) {
          // A type literal uses its relative name as the filter; with empty text and offsets 0/0
          // each replacement is just the suggested symbol. Other node kinds produce no
          // suggestions.
          currentPartialSymbol = ((TypeLiteral) deepestParsedElement).getType().getType().getRelativeName();
          suggestTopLevelSymbols("", currentPartialSymbol, false, 0, 0, results);
        }
      }
    }
    Collections.sort(results);
    return new BizRulesAutocompleteResult(currentPartialSymbol, results);
  }

  /**
   * A null function type marks a call the parser could not resolve; such calls are handled by
   * deriving the partial symbol from the raw text instead.
   */
  private String handleBeanMethodCallExpression(IParseTree tree, String textSoFar, int caretPos, BeanMethodCallExpression methodCall, List<BizRulesAutocompleteSuggestionItem> results) {
    String currentPartialSymbol;
    if (methodCall.getFunctionType() == null) {
      currentPartialSymbol = handleErrantBeanMethodCall(tree, textSoFar, caretPos, methodCall, results);
    } else {
      currentPartialSymbol = handleMemberAccessAndBeanMethodCall(tree, textSoFar, caretPos, methodCall, false, results);
    }
    return currentPartialSymbol;
  }

  /**
   * The symbol's display name, not the source text, is what gets truncated at the caret to form
   * the partial symbol.
   */
  private String handleIdentifier(String textSoFar, int caretPos, Identifier identifier, List<BizRulesAutocompleteSuggestionItem> results) {
    String symbolDisplayName = identifier.getSymbol().getDisplayName();
    return handleTopLevelSymbol(textSoFar, caretPos, identifier, symbolDisplayName, results);
  }

  private String handleTopLevelSymbol(String textSoFar, int caretPos, ParsedElement parsedElement, String displayName, List<BizRulesAutocompleteSuggestionItem> results) {
    // Example: an identifier at offset 4 named "claim" with the caret at 7 gives endIndex 3 and
    // the partial symbol "cla".
    int endIndex = caretPos - parsedElement.getLocation().getOffset();
    // The parsed element may cover more than the name (e.g. a parameter list), so truncate at the caret position
    endIndex = Math.min(endIndex, displayName.length());
    String currentPartialSymbol = displayName.substring(0, endIndex);

    boolean hasNextArgument = false;
    IParsedElement parentParsedElement = parsedElement.getParent();
    // A trailing ", " is added only when the element is an argument of a bean method call whose
    // declared parameters outnumber its parsed arguments, e.g. 2 parameters and 1 argument.
    if (parentParsedElement instanceof ArgumentListClause) {
      ArgumentListClause argList = (ArgumentListClause) parentParsedElement;
      if (argList.getParent() instanceof BeanMethodCallExpression) {
        BeanMethodCallExpression bmce = (BeanMethodCallExpression) argList.getParent();
        hasNextArgument = hasNextArgument(bmce.getMethodDescriptor().getParameters(), bmce.getArgs());
      }
    } else if (parentParsedElement instanceof MethodCallExpression) {
      // Arguments of a free method call never get the trailing comma.
      hasNextArgument = false;
    }
    int offset = parsedElement.getLocation().getOffset();
    // The extent is used as the element's last character index, so the rest of the text starts one
    // past it and the element's whole text is replaced.
    int startOfRestOfText = parsedElement.getLocation().getExtent() + 1;
    suggestTopLevelSymbols(textSoFar, currentPartialSymbol, hasNextArgument, offset, startOfRestOfText, results);
    return currentPartialSymbol;
  }

  private void suggestTopLevelSymbols(String textSoFar, String currentPartialSymbol, boolean hasNextArgument, int offset, int startOfRestOfText, List<BizRulesAutocompleteSuggestionItem> results) {
    List<BizRulesAutocompleteSuggestionItem> autocompleteResults = new ArrayList<>();

    // Find the index to start of the rest of the text, either the extent of the Identifier or just before the opening parenthesis in the following statement.
    int startOfRestOfTextForFunction = startOfRestOfText;
    boolean restOfTextContainsParen = false;
    // If a '(' lies between the element start and the rest of the text, leaf-search replacements
    // stop before it so the existing argument list is kept and suggested methods are inserted
    // without an extra "()".
    int indexOfParen = textSoFar.indexOf('(', offset);
    if (indexOfParen >= 0 && indexOfParen < startOfRestOfText) {
      startOfRestOfTextForFunction = indexOfParen;
      restOfTextContainsParen = true;
    }

    for (String contextSymbol : getContextSymbolNames()) {
      ISymbol symbol = getCompiler().getSymbolTable().getSymbol(contextSymbol);
      // Each context symbol is matched on its name; the symbol itself is looked up first because
      // the leaf search below needs its type.
      Match match = getMatch(currentPartialSymbol, contextSymbol);
      if (match != null) {
        autocompleteResults.add(createSuggestion(textSoFar, offset, startOfRestOfText, hasNextArgument, "", contextSymbol, match.displayText, contextSymbol, 0, false, match.caseSensitive, match.matchType, HelpDescription.forSymbol(symbol)));
      }
      if (currentPartialSymbol.length() > 2) {
        // If current text entered is at least 3 characters, run a leaf search through the members of the context symbol
        contextSymbol += '.';
        // Example: symbol "claim", text "Pol", offset 0 and rest at 3 give "claim." with the
        // member search starting at 6, so a property suggestion replaces the whole field with
        // "claim.Policy..." built from that prefix.
        String textWithSymbol = textSoFar.substring(0, offset) + contextSymbol + textSoFar.substring(startOfRestOfTextForFunction);
        // Marking the symbol's own entity type visited stops deeper hops from listing properties
        // that lead back to it.
        Set<IEntityType> visited = Sets.newHashSet();
        if (symbol.getType() instanceof IEntityType) {
          visited.add((IEntityType) symbol.getType());
        }
        // Hop count 1 and firstLoop true mean all direct members of the symbol are considered even
        // if their type was visited.
        handleMemberAccessAndBeanMethodCall(visited, textWithSymbol, true, currentPartialSymbol,
                offset + contextSymbol.length(), autocompleteResults, symbol.getType(), restOfTextContainsParen, offset, 1, true);
      }
    }

    // Suggest "true" and "false" when no type is constrained or a boolean is expected
    if (!currentPartialSymbol.equals("")) {
      // Boolean keywords are offered only when no constrained type is set or it is the boolean
      // type.
      if (getConstrainedType() == null || getConstrainedType().equals(JavaTypes.BOOLEAN())) {
        suggestKeyword(textSoFar, currentPartialSymbol, hasNextArgument, offset, startOfRestOfText, autocompleteResults, "true", HelpDescription.KeywordType.TRUE);
        suggestKeyword(textSoFar, currentPartialSymbol, hasNextArgument, offset, startOfRestOfText, autocompleteResults, "false", HelpDescription.KeywordType.FALSE);
      }
      // Null is supported in any context
      suggestKeyword(textSoFar, currentPartialSymbol, hasNextArgument, offset, startOfRestOfText, autocompleteResults, "null", HelpDescription.KeywordType.NULL);
    }
    // Matches are collected separately and appended in one step, after the keywords, to the
    // caller's list.
    results.addAll(autocompleteResults);
  }

  private void suggestKeyword(String textSoFar, String currentPartialSymbol, boolean hasNextArgument, int offset, int startOfRestOfText,
                              List<BizRulesAutocompleteSuggestionItem> results, String keyword, HelpDescription.KeywordType keywordType) {
    // Keywords match only by case-sensitive prefix, unlike getMatch: "fa" offers "false" but "Fa"
    // offers nothing; the typed part is stylized in the display text.
    if (keyword.startsWith(currentPartialSymbol)) {
      String stylizedDisplay = BizRulesAutocompleteSuggestionItem.stylizeText(keyword.substring(0, currentPartialSymbol.length())) +
              keyword.substring(currentPartialSymbol.length());
      results.add(createSuggestion(textSoFar, offset, startOfRestOfText, hasNextArgument, "", keyword,
              stylizedDisplay, keyword, 0, false,
              true, Match.MatchType.STARTS_WITH_FULL, HelpDescription.forKeyword(keywordType)));
    }
  }


  private boolean hasNextArgument(Object[] parameters, Expression[] arguments) {
    // Null arrays count as empty; true only when more parameters are declared than arguments
    // parsed, e.g. 3 parameters and 2 arguments.
    return (parameters == null ? 0 : parameters.length) > (arguments == null ? 0 : arguments.length);
  }

  private String handleMemberAccessAndBeanMethodCall(IParseTree tree, String textSoFar, int caretPos, IMemberAccessExpression memberAccess, boolean suggestProperties, List<BizRulesAutocompleteSuggestionItem> results) {
    // The offset just after the root expression, which is the dot; e.g. root "claim" at 0..4 gives
    // 5.
    int dotOffset = memberAccess.getRootExpression().getLocation().getExtent() + 1;
    String currentPartialSymbol;
    String memberName = memberAccess.getMemberName();
    if (memberName == null) {
      currentPartialSymbol = "";
    } else {
      // The typed member name is cut at the caret; in "claim.Nam" with the caret at 8, 8-5-1 gives
      // 2 and the partial symbol "Na". A null name, as with a trailing dot, gives an empty one.
      int endPrefixPosition = Math.min(caretPos - dotOffset - 1, memberName.length());
      currentPartialSymbol = memberName.substring(0, endPrefixPosition);
    }
    // The replaced span ends after the member access or at the first '(' after the dot, whichever
    // comes first, so an existing argument list survives the replacement.
    int startOfRestOfText = memberAccess.getLocation().getExtent() + 1;
    int indexOfParen = textSoFar.indexOf('(', dotOffset);
    if (indexOfParen >= 0) {
      // Call resides within this parsedElement
      startOfRestOfText = Math.min(startOfRestOfText, indexOfParen);
    }

    // Expecting to insert text after the "." in the new token
    handleMemberAccessAndBeanMethodCall(tree, textSoFar, memberAccess, suggestProperties, currentPartialSymbol, startOfRestOfText, results);
    return currentPartialSymbol;
  }

  private String handleErrantBeanMethodCall(IParseTree tree, String textSoFar, int caretPos, IMemberAccessExpression memberAccess, List<BizRulesAutocompleteSuggestionItem> results) {
    // In some cases, invoking a function on an object returns a BeanMethodCallExpression without a function type (e.g. claim.Lines.where(# != null))
    //   Simulate a MemberAccessExpression in this particular case
    int startOffset = memberAccess.getStartOffset();
    // Asserts are checked only when assertions are enabled; the substring calls below assume the
    // caret is at or after the expression start.
    assert (caretPos >= startOffset);
    // The partial symbol runs from the expression start to the last '(' at or before the caret, or
    // to the caret when no such '(' follows the start.
    int endOffset = textSoFar.lastIndexOf('(', caretPos);
    if (endOffset < startOffset) {
      endOffset = caretPos;
    }
    String currentPartialSymbol = textSoFar.substring(startOffset, endOffset);

    // Expecting to insert text after all text in the memberAccess
    int indexOfParen = textSoFar.indexOf('(', startOffset);
    assert(indexOfParen <= memberAccess.getLocation().getExtent());

    // Only methods are suggested here, and the replaced span ends at the first '(' after the start
    // so the call's arguments are kept.
    handleMemberAccessAndBeanMethodCall(tree, textSoFar, memberAccess, false, currentPartialSymbol, indexOfParen, results);
    return currentPartialSymbol;
  }

  private void handleMemberAccessAndBeanMethodCall(IParseTree tree, String textSoFar, IMemberAccessExpression memberAccess, boolean suggestProperties, String currentPartialSymbol, int startOfRestOfText, List<BizRulesAutocompleteSuggestionItem> results) {
    // Members of disallowed type literals, array elements and unnamed member accesses get no
    // suggestions at all.
    if (isRootedAtDisallowedTypeLiteral(memberAccess) || isRootedAtDisallowedArrayAccess(memberAccess)) {
      return;
    }

    IType rootType = memberAccess.getRootType();
    // A root type without type info cannot list members, so nothing is suggested.
    if (rootType.getTypeInfo() == null) {
      return;
    }

    boolean isMethodCall = (memberAccess instanceof BeanMethodCallExpression);

    // The insertion point is one past the dot after the root, e.g. 6 for "claim."; the typed
    // member text is cut out of the string passed on, so replacements rebuild it from this prefix.
    int locationOffset = Math.min(startOfRestOfText, memberAccess.getRootExpression().getLocation().getExtent() + 1 + 1);
    Set<IEntityType> visitedTypes = Sets.newHashSet();
    // Entity types returned anywhere below the caret node seed the visited set, and its size
    // becomes the starting hop count, so a longer typed chain leaves fewer hops for the leaf
    // search.
    recursivelyAddChildrenTypes(tree, visitedTypes);
    List<BizRulesAutocompleteSuggestionItem> autocompleteResults = new ArrayList<>();
    handleMemberAccessAndBeanMethodCall(visitedTypes, textSoFar.substring(0, locationOffset) + textSoFar.substring(startOfRestOfText),
            suggestProperties, currentPartialSymbol, locationOffset, autocompleteResults, rootType, isMethodCall, locationOffset, visitedTypes.size(), true);
    results.addAll(autocompleteResults);
  }

  /**
   * Depth-first over all descendants of the given node (not the node itself), adding each
   * entity-typed return type once.
   */
  private void recursivelyAddChildrenTypes(IParseTree tree, Set<IEntityType> visitedTypes) {
    for (IParseTree child : tree.getChildren()) {
      IType returnType = child.getParsedElement().getReturnType();
      if (returnType instanceof IEntityType && !visitedTypes.contains(returnType)) {
        visitedTypes.add((IEntityType)returnType);
      }
      recursivelyAddChildrenTypes(child, visitedTypes);
    }
  }

  private void handleMemberAccessAndBeanMethodCall(Set<IEntityType> visited, String textSoFar, boolean suggestProperties, String currentPartialSymbol,
                                                   int startOfRestOfText, List<BizRulesAutocompleteSuggestionItem> results, IType rootType,
                                                   boolean isMethodCall, int locationOffset, int hops, boolean firstLoop) {
    ITypeInfo rootTypeInfo = rootType.getTypeInfo();
    // Properties are optional per call, while methods are always listed for the root type.
    if (suggestProperties) {
      Set<IPropertyInfo> visibleProperties = _visiblePropertiesCache.getIfPresent(rootType);
      if (visibleProperties == null) {
        // On a cache miss the filtered set is built as an immutable copy and stored under the root
        // type, so later calls for the same type skip the visibility checks.
        visibleProperties = ImmutableSet.copyOf(rootTypeInfo.getProperties().stream()
                .filter(propertyInfo -> !_visibilityHandler.isPropertyHidden(rootType, propertyInfo))
                .collect(Collectors.toSet()));
        _visiblePropertiesCache.put(rootType, visibleProperties);
      }
      addPropertiesToSuggestions(visited, textSoFar, currentPartialSymbol, startOfRestOfText, results, locationOffset, hops, firstLoop, visibleProperties);
    }


    // Visible methods of the root type are cached per type
    Set<IMethodInfo> visibleMethods = _visibleMethodsCache.getIfPresent(rootType);
    if (visibleMethods == null) {
      // Methods are filtered and cached the same way as properties, keyed by the root type.
      visibleMethods = ImmutableSet.copyOf(rootTypeInfo.getMethods().stream()
              .filter(methodInfo -> !_visibilityHandler.isMethodHidden(rootType, methodInfo))
              .collect(Collectors.toSet()));
      _visibleMethodsCache.put(rootType, visibleMethods);
    }
    addMethodsToSuggestions(textSoFar, currentPartialSymbol, startOfRestOfText, results, rootType, isMethodCall, locationOffset, hops, visibleMethods);
  }


  private void addPropertiesToSuggestions(Set<IEntityType> visited, String textSoFar, String currentPartialSymbol, int startOfRestOfText, List<BizRulesAutocompleteSuggestionItem> results, int locationOffset, int hops, boolean firstLoop, Set<IPropertyInfo> visibleProperties) {
    for (IPropertyInfo propertyInfo : visibleProperties) {
      IType featureType = propertyInfo.getFeatureType();
      // Top-level properties are always considered; at deeper hops a property whose type, or
      // element type for collections, is already visited is skipped entirely.
      if (firstLoop || !isVisited(visited, featureType)) {
        String propertyName = propertyInfo.getName();
        Match match = getNameOrTypenameMatch(currentPartialSymbol, propertyInfo);
        if (match != null) {
          // The prefix is the path already inserted for this hop, e.g. "claim.Policy.", and the
          // suggestion's score is the hop count at which the property was found.
          String suggestionPrefix = textSoFar.substring(locationOffset, startOfRestOfText);
          results.add(createSuggestion(textSoFar, locationOffset, startOfRestOfText, false, suggestionPrefix, suggestionPrefix + propertyName,
                  suggestionPrefix + match.displayText, propertyName, hops, false,
                  match.caseSensitive, match.matchType, HelpDescription.forProperty(suggestionPrefix, propertyInfo)));
        }
        // Traversal needs at least 3 typed characters, remaining hops below the configured limit
        // and a traversable entity type; collection-typed properties are suggested but never
        // traversed because their type is not an entity type.
        if (currentPartialSymbol.length() >= MIN_LEAFSEARCH_STRING_LENGTH
                && hops < ((Integer) BizRulesConfigParameters.BizRulesLeafSearchNumOfHops.getValue())
                && shouldTraverseProperty(featureType)) {
          // Now check properties of the type, but add them to textSoFar before the existing text otherwise caret will be between property and dot
          visited.add((IEntityType) featureType);
          StringBuilder newTextSoFar = new StringBuilder(textSoFar).insert(startOfRestOfText, propertyName + ".");
          // Example: text "claim." with rest at 6 and property "Policy" becomes "claim.Policy."
          // with rest at 13, hops + 1 and firstLoop false; locationOffset is unchanged so
          // replacements still start at the root.
          handleMemberAccessAndBeanMethodCall(visited, newTextSoFar.toString(), true, currentPartialSymbol, startOfRestOfText + propertyName.length() + 1, results, featureType, false, locationOffset, hops + 1, false);
        }
      }
    }
  }

  private void addMethodsToSuggestions(String textSoFar, String currentPartialSymbol, int startOfRestOfText, List<BizRulesAutocompleteSuggestionItem> results, IType rootType, boolean isMethodCall, int locationOffset, int hops, Set<IMethodInfo> visibleMethods) {
    for (IMethodInfo methodInfo : visibleMethods) {
      // Every visible method is tested with the same prefix, the text between the insertion point
      // and the rest of the text.
      BizRulesAutocompleteSuggestionItem result = maybeSuggestMethod(textSoFar, currentPartialSymbol, locationOffset, startOfRestOfText, isMethodCall, rootType, methodInfo, textSoFar.substring(locationOffset, startOfRestOfText), hops);
      if (result != null) {
        results.add(result);
      }
    }
  }


  @VisibleForTesting
  protected boolean shouldTraverseProperty(IType typeOfProperty) {
    // Only entity types are traversed: non-persistent ones, or persistent ones that are not admin tables
    if (typeOfProperty instanceof IEntityType) {
      // Table metadata is read only for persistent types because of the short-circuit;
      // non-persistent entity types are always traversed.
      return !com.elnovio.pl.system.internal.InternalMethods.asIEntityTypeInternal((IEntityType)typeOfProperty).isPersistent() || !TableMetadata.getTableMetadata((IEntityType) typeOfProperty).isAdminTable();
    }
    return false;
  }

  @VisibleForTesting
  protected boolean isVisited(Set<IEntityType> visited, IType featureType) {
    // Collections and arrays are checked by their element type.
    IType typeToCheck = BizRulesTypeUtils.isCollectionOrArray(featureType)
            ? BizRulesTypeUtils.getCollectionOrArrayElementType(featureType) : featureType;
    if (typeToCheck instanceof IEntityType) {
      if (visited.contains(typeToCheck)) {
        return true;
      } else {
        IEntityType entityTypeToCheck = (IEntityType) typeToCheck;
        List<IEntityType> subtypesOfVisited = new ArrayList<>();
        // Walks the supertype chain; if an ancestor is visited, the type and every type between it
        // and that ancestor are added, so a type whose supertype is visited returns true now and
        // hits directly next time.
        while(entityTypeToCheck != null) {
          subtypesOfVisited.add(entityTypeToCheck);
          if (visited.contains(entityTypeToCheck)) {
            visited.addAll(subtypesOfVisited);
            return true;
          }
          entityTypeToCheck = entityTypeToCheck.getSupertype_Entity();
        }
      }
    }
    // Non-entity types are never treated as visited.
    return false;
  }

  private Match getNameOrTypenameMatch(String partialSymbol, IPropertyInfo propertyInfo) {
    // A name match wins; otherwise the partial symbol must equal the entity or typelist name
    // ignoring case, not just prefix it.
    Match match = getMatch(partialSymbol, propertyInfo.getName());
    if (match == null) {
      IType featureType = propertyInfo.getFeatureType();
      if (BizRulesTypeUtils.isCollectionOrArray(featureType)) {
        featureType = BizRulesTypeUtils.getCollectionOrArrayElementType(featureType);
      }
      // Example: property "Owner" of an entity type named "Driver" with partial symbol "driver"
      // gets a case-insensitive ENTITY_NAME_FULL match displayed as "Owner (...)".
      if ((featureType instanceof IEntityType || featureType instanceof ITypeList)
              && partialSymbol.equalsIgnoreCase(featureType.getRelativeName())) {
        // Search on standard entity or typelists by name also
        match = new Match(false, Match.MatchType.ENTITY_NAME_FULL,
                propertyInfo.getName() + " (" + DisplayKey.get(TYPE_MATCH_DISPLAY,
                        BizRulesAutocompleteSuggestionItem.stylizeText(featureType.getRelativeName())) + ")");
      }
    }
    return match;
  }

  private boolean isRootedAtDisallowedTypeLiteral(IMemberAccessExpression memberAccess) {
    // Because && binds tighter than ||, this is true if the direct root is a disallowed type
    // literal or, recursively, if a MemberAccess root is itself rooted at one; other root kinds
    // end the recursion.
    return memberAccess.getRootExpression() instanceof TypeLiteral &&
            !BizRulesValidator.isTypeLiteralAllowed((TypeLiteral) memberAccess.getRootExpression()) ||
            memberAccess.getRootExpression() instanceof MemberAccess && isRootedAtDisallowedTypeLiteral((MemberAccess) memberAccess.getRootExpression());
  }

  private boolean isRootedAtDisallowedArrayAccess(IMemberAccessExpression memberAccess) {
    // Only the direct root is checked for an array access.
    return memberAccess.getRootExpression() instanceof ArrayAccess ||
            // When searching Gosu statements, MemberAccess with a null memberName is one of many errors that can be
            // found in the parse tree (e.g., there's a trailing "." because input is not done) so it should be ignored.
            !(memberAccess instanceof IBeanMethodCallExpression) && memberAccess.getMemberName() == null;
  }

  private BizRulesAutocompleteSuggestionItem maybeSuggestMethod(String textSoFar, String currentPartialSymbol, int locationOffset,
                                                                int startOfRestOfText, boolean restOfTextContainsParen,
                                                                IType rootType, IMethodInfo methodInfo, String prefix, int hops) {
    String methodName = methodInfo.getDisplayName();
    if (!methodName.startsWith("@")) {    // Do not suggest methods whose display name starts with '@'
      Match match = getMatch(currentPartialSymbol, methodName);
      if (match != null) {
        String methodNameWithPrefix = prefix + methodName;
        // The inserted code gets "()" only when no parenthesis is already present, while the
        // display text always shows "()"; the score is the hop count.
        return createSuggestion(textSoFar, locationOffset, startOfRestOfText, false, textSoFar.substring(locationOffset, startOfRestOfText),
                restOfTextContainsParen ? methodNameWithPrefix : methodNameWithPrefix + "()", prefix + match.displayText + "()",
                methodName, hops, true, match.caseSensitive, match.matchType, HelpDescription.forMethod(prefix, rootType, methodInfo));
      }
    }
    return null;
  }

  private String handleMethodCall(String textSoFar, int caretPos, MethodCallExpression methodCall, List<BizRulesAutocompleteSuggestionItem> results) {
    int startOffset = methodCall.getLocation().getOffset();
    int subStringEnd = methodCall.getLocation().getExtent() + 1;
    // The function name ends at the first '(' after the call start or at the end of the call; e.g.
    // "foo(1)" at 0 with extent 5 gives min(6, 3) and "foo".
    int indexOfParen = textSoFar.indexOf('(', startOffset);
    if (indexOfParen >= 0) {
      subStringEnd = Math.min(subStringEnd, indexOfParen);
    }
    String functionName = textSoFar.substring(startOffset, subStringEnd);
    return handleTopLevelSymbol(textSoFar, caretPos, methodCall, functionName, results);
  }

  private BizRulesAutocompleteSuggestionItem createSuggestion(String textSoFar, int offset, int startOfRestOfText, boolean addComma,
                                                              String prefix, String codeText, String displayText, String symbolName,
                                                              int score, boolean isMethod, boolean isCaseSensitive,
                                                              BizRulesAutocompleteSuggestionItem.Match.MatchType matchType,
                                                              HelpDescription helpDescription) {
    // Everything between offset and startOfRestOfText is dropped; e.g. "a + cla" with offset 4,
    // rest 7 and code "claim" gives "a + claim".
    String fullReplacementText = textSoFar.substring(0, offset) + codeText + (addComma ? ", " : "") + textSoFar.substring(startOfRestOfText);
    return new BizRulesAutocompleteSuggestionItem(new AutocompleteResult(fullReplacementText, displayText, true), symbolName, score,
            prefix, isMethod, isCaseSensitive, matchType, helpDescription);
  }

  /**
   * Get the match relationship between the symbol being typed and the individual symbol from symbol/entity info
   * @param currentPartialSymbol Partial symbol that is being typed by the user, search term thus far
   * @param symbolName name of the symbol to match against
   * @return indication of whether the symbol matches or not, and the display text; null if it does not match
   * @throws IllegalArgumentException if the search term contains '(' or ')'
   */
  protected static Match getMatch(String currentPartialSymbol, String symbolName) {
    // Matching order: case-sensitive prefix, case-insensitive prefix, then camel-case terms in
    // sequence. An empty search term always matches as a case-sensitive prefix.
    if (currentPartialSymbol.contains("(") || currentPartialSymbol.contains(")")) {
      throw new IllegalArgumentException("Characters '(' or ')' not allowed in the search term");
    }

    String symbolNameLowerCase = symbolName.toLowerCase();
    if (symbolName.startsWith(currentPartialSymbol)) {
      // Case-sensitive prefix match
      String stylizedText = BizRulesAutocompleteSuggestionItem.stylizeText(symbolName.substring(0, currentPartialSymbol.length())) +
              symbolName.substring(currentPartialSymbol.length());
      return new Match(true, Match.MatchType.STARTS_WITH_FULL, stylizedText);
    }
    if (symbolNameLowerCase.startsWith(currentPartialSymbol.toLowerCase())) {
      String stylizedText = BizRulesAutocompleteSuggestionItem.stylizeText(symbolName.substring(0, currentPartialSymbol.length())) +
              symbolName.substring(currentPartialSymbol.length());
      return new Match(false, Match.MatchType.STARTS_WITH_FULL, stylizedText);
    }

    // Partial search, whether camel-case or not
    StringBuilder stylizedDisplayText = new StringBuilder();
    boolean caseSensitive = false;
    Match.MatchType matchType = Match.MatchType.CONTAINS;
    // Split the search term into terms, each starting at an upper-case letter
    String[] terms = currentPartialSymbol.split("(?=\\p{Upper})");
    int indexToSearchFrom = 0;
    for (int i = 0; i < terms.length; i++) {
      // Terms are found case-insensitively, in order and without overlap; e.g. "PoNu" against
      // "PolicyNumber" finds "po" at 0 and "nu" at 6, yielding a case-sensitive
      // STARTS_WITH_PARTIAL match shown as [Po]licy[Nu]mber.
      int ignoreCaseMatch = symbolNameLowerCase.indexOf(terms[i].toLowerCase(), indexToSearchFrom);
      if (ignoreCaseMatch < 0) {
        return null;   // Some term in the partialSymbol did not match in sequence
      }
      stylizedDisplayText.append(symbolName.substring(indexToSearchFrom, ignoreCaseMatch));

      // Match type and case sensitivity depend only on the first term; "num" against
      // "PolicyNumber" is found at 6 with no exact-case hit, giving a case-insensitive CONTAINS
      // match.
      if (i == 0) {
        int caseMatchIndex = symbolName.indexOf(terms[i], indexToSearchFrom);
        if (ignoreCaseMatch == 0) {
          matchType = Match.MatchType.STARTS_WITH_PARTIAL;
        }
        if (caseMatchIndex >= 0 && caseMatchIndex == ignoreCaseMatch) {
          caseSensitive = true;
        }
      }
      stylizedDisplayText.append(BizRulesAutocompleteSuggestionItem.stylizeText(symbolName.substring(ignoreCaseMatch, ignoreCaseMatch + terms[i].length())));
      indexToSearchFrom = ignoreCaseMatch + terms[i].length();
    }
    // Text after the last matched term is appended unstyled so the display shows the full name.
    stylizedDisplayText.append(symbolName.substring(indexToSearchFrom));
    return new Match(caseSensitive, matchType, stylizedDisplayText.toString());
  }
  
  @VisibleForTesting
  protected void clearVisibilityCache() {
    // Both caches are emptied, so the next lookup of any type recomputes its members from the
    // visibility handler; this also affects other handlers sharing the same compiler caches.
    _visibleMethodsCache.invalidateAll();
    _visiblePropertiesCache.invalidateAll();
  }
}
