/*
 * Each test boots a host server with the policy's State property hidden. It then builds a policy
 * context with one symbol, policy, and one BigDecimal variable, limit, with id v1. The tests drive
 * three kinds of handler against that context: the formula field, the template field and the
 * property-reference field. For each, they check the suggestion texts for a given input and caret,
 * and the fragment class and expression type that parsing returns. The server is shut down after
 * every test, so no test sees another's state.
 */
package com.elnovio.bizrules.autocomplete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.ListExpressionFragment;
import entity.Policy;
import entity.PropertyReferenceExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.api.contact.AutocompleteResult;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.RuleContextDefinitionBuilder;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import typekey.RuleStatus;

/**
 * Suggestions and input conversion of the rule editor's formula, template and property-reference fields, on the
 * policy context with a rule variable; the application hides the policy's State.
 */
class RulesAutocompleteHandlerTest {
  /**
   * Both fields are rebuilt by boot before every test.
   */
  private Server _server;
  private IRuleContextDefinition _context;

  @BeforeEach
  void boot() throws Exception {
    // Hiding State is why State is missing from the policy's property suggestions further down.
    _server = Server.boot(Map.of(PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "State"));
    // The context has one symbol and one variable; the property-reference test removes the
    // variable again.
    _context = new RuleContextDefinitionBuilder()
        .withRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol(PolicyRulesPlugin.POLICY_SYMBOL, TypeSystem.get(Policy.class))
        .withVariable("v1", "limit", TypeSystem.get(BigDecimal.class))
        .build();
  }

  @AfterEach
  void shutdown() throws Exception {
    // Stopping the server after each test lets the next boot start from scratch.
    _server.shutdown();
  }

  @Test
  void formulaFieldSuggestsAndConvertsTypedText() throws Exception {
    // false selects the formula handler; the template test passes true.
    RulesAutocompleteHandler handler = RulesAutocompleteHandlerFactory.create(false);
    handler.setRuleContextDefinitionProvider(() -> _context);

    // With empty text, both top-level names come back in alphabetical order: the variable limit,
    // then the symbol policy.
    assertEquals(List.of("limit", "policy"), texts(handler, ""));
    // The properties are listed alphabetically, and State is absent because of the
    // hidden-properties setting.
    assertEquals(List.of("policy.Claims", "policy.DisplayName", "policy.PolicyNumber", "policy.Premium"), texts(handler, "policy."));
    // "prem" does not start the full path, yet it still completes to policy.Premium, so matching
    // is neither whole-path prefix nor case-sensitive.
    assertEquals(List.of("policy.Premium"), texts(handler, "prem"));
    // equals() is a hidden method of String
    AutocompleteResult[] methods = handler.getSuggestions("policy.PolicyNumber.eq", 22);
    // The prefix match comes first, followed by names that contain "eq" elsewhere (subSequence,
    // contentEquals), so this order is not alphabetical.
    assertEquals(List.of("policy.PolicyNumber.equalsIgnoreCase()", "policy.PolicyNumber.subSequence()",
        "policy.PolicyNumber.contentEquals()"), texts(methods));
    // The display text wraps the matched part in [hl] inside [b], while getText holds the plain
    // completion.
    assertEquals("[b][hl]eq[/hl][/b]ualsIgnoreCase()", methods[0].getDisplayText());
    // After a comma only the last element is completed; the "a, " before it is kept as typed.
    assertEquals(List.of("a, policy"), texts(handler, "a, po"));

    // A plain path parses to a code fragment whose expression type is the property's type,
    // BigDecimal.
    assertFragment(CodeExpressionFragment.class, TypeSystem.get(BigDecimal.class), handler.parseExpressionFragment("policy.Premium"));
    // Comma-separated text becomes a list fragment, here with 2 elements.
    assertEquals(2, ((ListExpressionFragment) handler.parseExpressionFragment("policy.Premium, 5")).getOrderedElements().size());
    DateExpressionFragment date = (DateExpressionFragment) handler.parseExpressionFragment("1/5/24 3:05 PM");
    // A date-time in the US form M/d/yy h:mm a becomes a date fragment holding the same instant
    // that SimpleDateFormat parses.
    assertEquals(new SimpleDateFormat("M/d/yy h:mm a", Locale.US).parse("1/5/24 3:05 PM"), date.getDateValue());
    // minutes need two digits
    assertFragment(CodeExpressionFragment.class, JavaTypes.OBJECT(), handler.parseExpressionFragment("1/5/24 3:5 PM"));

    // With RuleStatus as the constraint, the quoted display names of its keys come before the
    // context names. They sort alphabetically, Approved then Draft, even though Draft has the
    // lower priority.
    handler.setConstrainedType(TypeSystem.get(RuleStatus.class));
    assertEquals(List.of("\"Approved\"", "\"Draft\"", "limit", "policy"), texts(handler, ""));
    // A quoted prefix also matches case-insensitively against the display names.
    assertEquals(List.of("\"Draft\""), texts(handler, "\"dra"));
    // A quoted display name parses to a typekey fragment that holds the key itself.
    TypeKeyExpressionFragment typeKey = (TypeKeyExpressionFragment) handler.parseExpressionFragment("\"Approved\"");
    assertEquals(RuleStatus.TC_APPROVED, typeKey.getTypeKeyValue());
  }

  @Test
  void templateFieldSuggestsInsideExpressions() {
    // true selects the template handler, which completes only inside ${ } expressions.
    RulesAutocompleteHandler handler = RulesAutocompleteHandlerFactory.create(true);
    handler.setRuleContextDefinitionProvider(() -> _context);

    // Inside an unclosed ${, only the part after it is completed, and no closing brace is added.
    assertEquals(List.of("Dear ${policy"), texts(handler, "Dear ${po"));
    // The caret 17 sits just after Pre and before the existing closing brace, so the result keeps
    // a single brace.
    assertEquals(List.of("Dear ${policy.Premium}"), texts(handler.getSuggestions("Dear ${policy.Pre}", 17)));
    // With the caret between ${ and }, every top-level name is offered, each wrapped as ${name}.
    assertEquals(List.of("${limit}", "${policy}"), texts(handler.getSuggestions("${}", 2)));
    // Template text parses to a template fragment whose expression type is String.
    assertFragment(GosuTemplateExpressionFragment.class, JavaTypes.STRING(), handler.parseExpressionFragment("Hi ${policy.PolicyNumber}"));
    // A template field cannot be constrained to Boolean; the handler throws instead of accepting
    // the constraint.
    assertThrows(IllegalArgumentException.class, () -> handler.setConstrainedType(JavaTypes.BOOLEAN()));
  }

  @Test
  void propertyReferenceFieldSuggestsPropertiesOfTheContextSymbols() {
    PropertyReferenceAutocompleteHandler handler = new PropertyReferenceAutocompleteHandler();
    // as the property-reference field holder sets it: without the rule variables
    handler.setRuleContextDefinitionProvider(RuleContextDefinitionProviders.copyContextDefinitionProviderFilteringVariables(_context));
    // This setting is what makes the parsed fragment report isGenerateOriginalValue as true below.
    handler.setUseOriginalValue(true);

    // Only policy is offered, because the copied provider drops the variable limit.
    assertEquals(List.of("policy"), texts(handler, ""));
    assertEquals(List.of("policy.Premium"), texts(handler, "policy.Pre"));
    PropertyReferenceExpressionFragment fragment = (PropertyReferenceExpressionFragment) handler.parseExpressionFragment("policy.Premium");
    // The parsed fragment splits the text into a root expression, policy, and a property name,
    // Premium.
    assertEquals(List.of("policy", "Premium", true),
        List.of(fragment.getRootObjectExpression(), fragment.getPropertyName(), fragment.isGenerateOriginalValue()));
    assertFragment(PropertyReferenceExpressionFragment.class, TypeSystem.get(BigDecimal.class), fragment);
  }

  private static List<String> texts(RulesAutocompleteHandler handler, String textSoFar) {
    // The caret is placed at the end of the text, as when a user has just typed it.
    return texts(handler.getSuggestions(textSoFar, textSoFar.length()));
  }

  private static List<String> texts(AutocompleteResult[] results) {
    // Only getText is kept; display markup is checked separately where needed.
    return Arrays.stream(results).map(AutocompleteResult::getText).collect(Collectors.toList());
  }

  private static void assertFragment(Class<? extends ExpressionFragment> expectedClass, IType expectedType, ExpressionFragment fragment) {
    assertInstanceOf(expectedClass, fragment);
    // The expression type is read through the internal view of the fragment from InternalMethods.
    assertEquals(expectedType, InternalMethods.asExpressionFragmentInternal(fragment).getExpressionType());
  }
}
