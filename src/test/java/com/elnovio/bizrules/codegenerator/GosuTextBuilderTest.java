/*
 * Builds rule elements through the entity model and checks the texts made from them: Gosu source,
 * plain and formatted display text, HTML with one highlighted fragment, and validation messages.
 * One server is booted before all tests and shut down after them, and newRule depends on it to
 * create each policy rule. Helpers such as code, list, count and sum assemble fragment trees,
 * while gosu, display, validate and deepValidate read a fragment's texts or messages through its
 * internal view from InternalMethods. Each test runs inside Transaction.runWithNewBundle, so every
 * entity it makes shares that one bundle.
 */
package com.elnovio.bizrules.codegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.RuleTypeValidator;

import entity.CodeExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.ListExpressionFragment;
import entity.ListExpressionFragmentJoin;
import entity.LookupExpressionFragment;
import entity.Policy;
import entity.PolicyRule;
import entity.PropertyReferenceExpressionFragment;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;
import entity.RuleLookupValueDef;
import entity.RuleVariable;
import entity.SumExpressionFragment;
import entity.TypeKeyExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.config.CommonServices;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.PremiumRateLookupPlugin;
import hostapp.Server;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import typekey.Parentheses;
import typekey.ReferralPriority;
import typekey.RuleBooleanOperator;
import typekey.RuleConditionType;
import typekey.RuleOperator;

/**
 * The Gosu, display, formatted and HTML texts of rule elements built through the data model, and their validation.
 */
class GosuTextBuilderTest {
  /**
   * Shared by all tests; it is set in boot and released in shutdown, so no test can run before
   * boot.
   */
  private static Server _server;

  @BeforeAll
  static void boot() throws Exception {
    _server = Server.boot();
  }

  @AfterAll
  static void shutdown() throws Exception {
    _server.shutdown();
  }

  /** A new policy rule in the bundle, as the rule pages create it. */
  private static Rule newRule(Bundle bundle) {
    // The version controller creates a rule head, and the rule is taken from its head version. The
    // policy context key matches the provider that the validation tests use for the code texts
    // written against policy.
    Rule rule = _server.getVersionController().createNewRule(bundle, PolicyRule.TYPE).getHeadVersion().getRule();
    rule.setName("Rule");
    rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
    return rule;
  }

  private static CodeExpressionFragment code(Bundle bundle, String text) {
    CodeExpressionFragment fragment = new CodeExpressionFragment(bundle);
    fragment.setCodeText(text);
    return fragment;
  }

  /** Appends the line "left operator right" to the condition. */
  private static RuleConditionLine line(RuleCondition condition, ExpressionFragment left, RuleOperator operator, ExpressionFragment right) {
    // Inserting at the current line count appends, so lines keep the order of the helper calls.
    // The caller sets the boolean operator and parentheses on the returned line.
    RuleConditionLine line = condition.createLineAndInsertAt(condition.getOrderedRuleConditionLines().size());
    line.setLeftOperand(left);
    line.setOperator(operator);
    line.setRightOperand(right);
    return line;
  }

  private static RuleCondition condition(Bundle bundle, RuleConditionType type) {
    RuleCondition condition = new RuleCondition(bundle);
    condition.setType(type);
    return condition;
  }

  private static ListExpressionFragment list(Bundle bundle, ExpressionFragment... elements) {
    ListExpressionFragment list = new ListExpressionFragment(bundle);
    // With false, the Gosu text is a list literal followed by .toList(), as in the is-in check.
    // Setting it to true gives .toTypedArray() instead.
    list.setGenerateArray(false);
    for (ExpressionFragment element : elements) {
      ListExpressionFragmentJoin join = new ListExpressionFragmentJoin(bundle);
      join.setExpressionFragment(element);
      // Each element is wrapped in its own join entity and appended, so the list keeps the order
      // of the arguments.
      list.getOrderedJoinElements().add(join);
    }
    return list;
  }

  /**
   * Makes the rule's condition "( premium > 1000 and state in CA, NY ) or some claim > 5000"; returns the claim
   * fragment.
   */
  private static ContainsExpressionFragment authorCondition(Bundle bundle, Rule rule, RuleConditionType type) {
    RuleCondition condition = rule.getRuleCondition();
    condition.setType(type);
    // A new rule starts with one line, which the other tests read with get(0). It is removed here
    // so that the three lines added next are the only ones.
    condition.removeLineAndUpdateLineNumbers(condition.getOrderedRuleConditionLines().get(0));
    // This opening parenthesis is closed on the state line, which groups the premium and state
    // tests. The expected texts show the parentheses only when the condition type is ADVANCED.
    line(condition, code(bundle, "policy.Premium"), RuleOperator.TC_GREATERTHAN, code(bundle, "1000")).setLeftParens(Parentheses.TC_ONE);
    RuleConditionLine state = line(condition, code(bundle, "policy.State"), RuleOperator.TC_ISIN,
        list(bundle, code(bundle, "\"CA\""), code(bundle, "\"NY\"")));
    // The state line's operator joins it to the line before it. Only ADVANCED keeps these per-line
    // operators: in the tests, ALLAND joins every line with and, and ALLOR joins every line with
    // or.
    state.setBooleanOperator(RuleBooleanOperator.TC_AND);
    state.setRightParens(Parentheses.TC_ONE);
    ContainsExpressionFragment claim = new ContainsExpressionFragment(bundle);
    // claim is the name bound to each element of policy.Claims in the nested condition, and it
    // becomes the lambda parameter \claim in the Gosu text.
    claim.setAdditionalSymbolName("claim");
    // The nested condition is a separate RuleCondition of type ALLAND with a single line, claim >
    // 5000.
    claim.setRuleCondition(condition(bundle, RuleConditionType.TC_ALLAND));
    line(claim.getRuleCondition(), code(bundle, "claim"), RuleOperator.TC_GREATERTHAN, code(bundle, "5000"));
    // OR on this line puts the premium-and-state group in an or with the claim test when the type
    // is ADVANCED.
    line(condition, code(bundle, "policy.Claims"), RuleOperator.TC_CONTAINS, claim).setBooleanOperator(RuleBooleanOperator.TC_OR);
    return claim;
  }

  private static CountExpressionFragment count(Bundle bundle, String iterable) {
    CountExpressionFragment count = new CountExpressionFragment(bundle);
    // amount is bound to each element of the iterable. The nested condition filters the elements,
    // so the Gosu text is where(...).Count.
    count.setAdditionalSymbolName("amount");
    count.setIterableExpression(code(bundle, iterable));
    count.setRuleCondition(condition(bundle, RuleConditionType.TC_ALLAND));
    line(count.getRuleCondition(), code(bundle, "amount"), RuleOperator.TC_GREATERTHAN, code(bundle, "500"));
    return count;
  }

  private static SumExpressionFragment sum(Bundle bundle, String transform) {
    SumExpressionFragment sum = new SumExpressionFragment(bundle);
    sum.setAdditionalSymbolName("amount");
    sum.setIterableExpression(code(bundle, "policy.Claims"));
    sum.setNumericTransformExpression(code(bundle, transform));
    // ALWAYSTRUE makes the where lambda return true, so every claim goes into the sum of the
    // transform.
    sum.setRuleCondition(condition(bundle, RuleConditionType.TC_ALWAYSTRUE));
    return sum;
  }

  private static PropertyReferenceExpressionFragment property(Bundle bundle, String root, String name, boolean originalValue) {
    PropertyReferenceExpressionFragment property = new PropertyReferenceExpressionFragment(bundle);
    property.setRootObjectExpressionAndDenorm(root);
    property.setPropertyNameAndDenorm(name);
    // With true, the Gosu text wraps the property in getOriginalValue, and the display text reads
    // "last saved value of".
    property.setGenerateOriginalValue(originalValue);
    return property;
  }

  private static TypeKeyExpressionFragment typeKey(Bundle bundle, String listName, String code) {
    TypeKeyExpressionFragment typeKey = new TypeKeyExpressionFragment(bundle);
    typeKey.setListName(listName);
    typeKey.setCode(code);
    return typeKey;
  }

  private static DateExpressionFragment date(Bundle bundle, Date value) {
    DateExpressionFragment date = new DateExpressionFragment(bundle);
    date.setDateValue(value);
    return date;
  }

  private static String gosu(ExpressionFragment fragment) {
    // Every generated text is read through the internal view that InternalMethods returns, not
    // from the entity itself.
    return InternalMethods.asExpressionFragmentInternal(fragment).getGosuText();
  }

  private static String display(ExpressionFragment fragment) {
    return InternalMethods.asExpressionFragmentInternal(fragment).getDisplayText();
  }

  private static List<String> validate(ExpressionFragment fragment, RuleContextDefinitionProvider provider) {
    return InternalMethods.asExpressionFragmentInternal(fragment).validate(provider);
  }

  private static List<String> deepValidate(ExpressionFragment fragment, RuleContextDefinitionProvider provider) {
    // The tests use this for fragments that hold nested conditions or expressions, such as count,
    // sum and whole conditions.
    return InternalMethods.asExpressionFragmentInternal(fragment).deepValidate(provider);
  }

  @Test
  void gosuTextOfConditionsFragmentsVariablesAndParameters() {
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = newRule(bundle);
      authorCondition(bundle, rule, RuleConditionType.TC_ADVANCED);
      // In ADVANCED mode the parentheses and per-line operators are kept. The is-in line becomes a
      // contains call on the list literal, and the contains line becomes hasMatch with the nested
      // condition as the lambda body.
      assertEquals("( policy.Premium > 1000 and { \"CA\", \"NY\" }.toList().contains(policy.State) )"
              + " or policy.Claims.toList().hasMatch(\\claim -> { return claim > 5000})",
          InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).getGosuText());
      // The same three lines under ALLAND are joined by and, even where the line says OR. Only the
      // start of the text is checked.
      rule.getRuleCondition().setType(RuleConditionType.TC_ALLAND);
      assertTrue(InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).getGosuText()
          .startsWith("policy.Premium > 1000 and { \"CA\", \"NY\" }.toList().contains(policy.State) and policy.Claims"));

      // The count filters with the nested condition's lambda and then reads Count; the sum filters
      // with return true and adds up amount * 2.
      assertEquals("policy.Claims.toList().where(\\amount -> { return amount > 500}).Count", gosu(count(bundle, "policy.Claims")));
      assertEquals("policy.Claims.toList().where(\\amount -> { return true}).sum(\\amount -> { return amount * 2})",
          gosu(sum(bundle, "amount * 2")));
      // A date is emitted as a Date constructor on its millisecond value, so the generated text
      // does not depend on the time zone.
      assertEquals("new java.util.Date(1798761600000)", gosu(date(bundle, new Date(1798761600000L))));
      // A typekey is resolved by its code at run time through get on the typelist.
      assertEquals("typekey.ReferralPriority.get(\"high\")", gosu(typeKey(bundle, "ReferralPriority", "high")));
      // A property reference without an original value is written in the root#Property form.
      assertEquals("user#UserName", gosu(property(bundle, "user", "UserName", false)));
      assertEquals("user.getOriginalValue(user#UserName)", gosu(property(bundle, "user", "UserName", true)));
      ListExpressionFragment array = list(bundle, code(bundle, "1"), code(bundle, "2"));
      array.setGenerateArray(true);
      assertEquals("{ 1, 2 }.toTypedArray()", gosu(array));
      // A list holding only the code null generates null itself, not a list literal.
      assertEquals("null", gosu(list(bundle, code(bundle, "null"))));

      RuleVariable variable = rule.appendRuleVariable();
      variable.setName("doubled");
      variable.setExpression(code(bundle, "policy.Premium * 2"));
      // The variable's Gosu text is its expression's text, with no name or assignment around it.
      assertEquals("policy.Premium * 2", InternalMethods.asRuleVariableInternal(variable).getGosuText());
      // This parameter is not attached to any command; its Gosu text is still just its
      // expression's text.
      RuleCommandParameter parameter = new RuleCommandParameter(bundle);
      parameter.setExpression(code(bundle, "\"Policy \" + policy.PolicyNumber"));
      assertEquals("\"Policy \" + policy.PolicyNumber", InternalMethods.asRuleCommandParameterInternal(parameter).getGosuText());
    });
  }

  @Test
  void displayFormattedAndHtmlTexts() {
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = newRule(bundle);
      // The returned contains fragment is passed to getHtmlText below as the part to highlight.
      ContainsExpressionFragment claim = authorCondition(bundle, rule, RuleConditionType.TC_ALLOR);
      var condition = InternalMethods.asRuleConditionInternal(rule.getRuleCondition());
      // Operators read as words. Under ALLOR there are no parentheses and every line is joined
      // with or. The contains fragment reads "a claim such that" followed by its nested condition.
      assertEquals("policy.Premium is greater than 1000 or policy.State is in \"CA\", \"NY\""
          + " or policy.Claims contains a claim such that claim is greater than 5000", condition.getDisplayText());
      // Formatted text puts each joining word on its own line, between blank lines.
      assertEquals("policy.Premium is greater than 1000\n\nor\n\npolicy.State is in \"CA\", \"NY\"\n\nor\n\n"
          + "policy.Claims contains a claim such that claim is greater than 5000", condition.getFormattedDisplayText());
      // The HTML wraps expressions, operators and other text in spans by class. Each line ends
      // with <br> and a newline, quotes are escaped as &quot;, and the fragment passed in is
      // wrapped in a bold highlight mark.
      String html = condition.getHtmlText(claim);
      assertTrue(html.startsWith("<span class=\"gw-bizrules-expression\">policy.Premium</span>&nbsp;"
          + "<span class=\"gw-bizrules-operator\">is greater than</span>&nbsp;<span class=\"gw-bizrules-expression\">1000</span><br>\n"), html);
      assertTrue(html.contains("&quot;CA&quot;"), html);
      assertTrue(html.contains("<b><mark class=\"gw-bizrules-highlight\"><span class=\"gw-bizrules-other-text\">a "
          + "<span class=\"gw-bizrules-expression\">claim</span> such that</span>"), html);
      // a closing parenthesis is shown as one
      rule.getRuleCondition().setType(RuleConditionType.TC_ADVANCED);
      // Under ADVANCED the same lines show the group in parentheses, joined by the and from the
      // state line.
      assertEquals("( policy.Premium is greater than 1000 and policy.State is in \"CA\", \"NY\" )"
          + " or policy.Claims contains a claim such that claim is greater than 5000", condition.getDisplayText());
      // Inside an open group, the next line is indented four spaces with its operator in front.
      // The or outside the group still stands alone between blank lines.
      assertEquals("( policy.Premium is greater than 1000\n    and policy.State is in \"CA\", \"NY\" )\n\nor\n\n"
          + "policy.Claims contains a claim such that claim is greater than 5000", condition.getFormattedDisplayText());
      String advancedHtml = condition.getHtmlText(claim);
      // The closing parenthesis is rendered as its own other-text span after the last value of the
      // line, before the line break.
      assertTrue(advancedHtml.contains("&quot;NY&quot;</span>&nbsp;<span class=\"gw-bizrules-other-text\">)</span><br>\n"), advancedHtml);

      assertEquals("[the number of each amount in policy.Claims such that amount is greater than 500]", display(count(bundle, "policy.Claims")));
      assertEquals("[the sum of amount * 2 for each amount in policy.Claims]", display(sum(bundle, "amount * 2")));
      // Both dates are built in the JVM default time zone; one has no time of day and the other
      // has one.
      Date midnight = new GregorianCalendar(2027, 0, 1).getTime();
      Date morning = new GregorianCalendar(2027, 0, 1, 10, 30).getTime();
      // With no time of day, only the SHORT date is shown; otherwise the SHORT time follows after
      // a space. The expected values come from the same coercion manager, so the check follows the
      // running locale.
      assertEquals(CommonServices.getCoercionManager().formatDate(midnight, "SHORT"), display(date(bundle, midnight)));
      assertEquals(CommonServices.getCoercionManager().formatDate(morning, "SHORT") + " "
          + CommonServices.getCoercionManager().formatTime(morning, "SHORT"), display(date(bundle, morning)));
      // The display shows a quoted name, "High", rather than the code high.
      assertEquals("\"High\"", display(typeKey(bundle, "ReferralPriority", "high")));
      assertEquals("user.UserName", display(property(bundle, "user", "UserName", false)));
      assertEquals("last saved value of user.UserName", display(property(bundle, "user", "UserName", true)));
      // A list displays its element texts joined by a comma and a space, with no braces.
      assertEquals("1, 2", display(list(bundle, code(bundle, "1"), code(bundle, "2"))));
    });
  }

  @Test
  void deepValidationOfAWholeRule() {
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = newRule(bundle);
      // The whole rule is built: a condition with a nested contains, a variable, and a
      // notify-underwriter command with its message parameter.
      ContainsExpressionFragment claim = authorCondition(bundle, rule, RuleConditionType.TC_ADVANCED);
      RuleVariable variable = rule.appendRuleVariable();
      variable.setName("doubled");
      variable.setExpression(code(bundle, "policy.Premium * 2"));
      RuleCommandDefinition command = rule.appendRuleCommandDefinition();
      command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameter message = new RuleCommandParameter(bundle);
      message.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      message.setExpression(code(bundle, "\"Policy \" + policy.PolicyNumber"));
      command.addToRuleCommandParameters(message);
      // This provider supplies the policy context that the symbols and types are checked against.
      RuleContextDefinitionProvider provider = RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY);

      // An empty list means no messages; each part of the valid rule is checked on its own.
      assertEquals(List.of(), InternalMethods.asRuleVariableInternal(variable).deepValidate(provider));
      assertEquals(List.of(), InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).deepValidate(provider));
      assertEquals(List.of(), InternalMethods.asRuleCommandDefinitionInternal(command).deepValidate(provider));
      assertEquals(List.of(), deepValidate(count(bundle, "policy.Claims"), provider));
      assertEquals(List.of(), deepValidate(sum(bundle, "amount * 2"), provider));

      // a mistake in a nested condition is the whole condition's
      ((CodeExpressionFragment) claim.getRuleCondition().getOrderedRuleConditionLines().get(0).getRightOperand()).setCodeText("\"high\"");
      // The nested line now compares claim with a string text. The type mismatch is reported by
      // deepValidate on the outer condition.
      assertEquals(List.of("A value of type BigDecimal cannot be compared with a value of type String."),
          InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).deepValidate(provider));
      // The message now evaluates to the BigDecimal premium, but the command's parameter needs a
      // String, so the command's deepValidate reports it.
      message.setExpression(code(bundle, "policy.Premium"));
      assertEquals(List.of("The parameter needs a value of type String, not BigDecimal."),
          InternalMethods.asRuleCommandDefinitionInternal(command).deepValidate(provider));
    });
  }

  @Test
  void eachElementReportsItsMistakes() {
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = newRule(bundle);
      RuleContextDefinitionProvider provider = RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY);
      RuleCondition condition = rule.getRuleCondition();
      // The starting line of a new rule is reused; its operands are code fragments, as the casts
      // below rely on.
      condition.setType(RuleConditionType.TC_ADVANCED);
      RuleConditionLine line = condition.getOrderedRuleConditionLines().get(0);
      line.setOperator(RuleOperator.TC_GREATERTHAN);
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText("1000");
      // Only the operator and the right operand have been given, so validating the line asks for
      // the left operand.
      assertEquals(List.of("Enter the left operand."), InternalMethods.asRuleConditionLineInternal(line).validate(provider));
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText("policy.Premium");
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText("\"high\"");
      // RuleTypeValidator is called directly on the line; its compiler types policy.Premium as
      // BigDecimal against the string text.
      assertEquals(List.of("A value of type BigDecimal cannot be compared with a value of type String."),
          new RuleTypeValidator(new ContextDefinitionAwareCompiler()).validateType(line, provider));
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText("1000");
      // An opening parenthesis with no matching closing one is reported by the condition's
      // validate.
      line.setLeftParens(Parentheses.TC_ONE);
      assertEquals(List.of("An opening parenthesis has no closing parenthesis."),
          InternalMethods.asRuleConditionInternal(condition).validate(provider));
      // Clearing every part of the only line leaves an empty condition, which has a message of its
      // own.
      line.setLeftParens(null);
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText(null);
      line.setOperator(null);
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText(null);
      assertEquals(List.of("The condition is empty."), InternalMethods.asRuleConditionInternal(condition).validate(provider));

      // A typekey code must exist in the named typelist.
      assertEquals(List.of("The code low does not exist in the typelist ReferralPriority."),
          validate(typeKey(bundle, "ReferralPriority", "low"), provider));
      // The elements are a number and a string, so the list is refused.
      assertEquals(List.of("All values of a list must have the same type."),
          validate(list(bundle, code(bundle, "1"), code(bundle, "\"CA\"")), provider));
      CountExpressionFragment premiums = count(bundle, "policy.Premium");
      // The nested condition is set to always true; the only message left is that policy.Premium
      // is not a list.
      premiums.getRuleCondition().setType(RuleConditionType.TC_ALWAYSTRUE);
      assertEquals(List.of("The value must be a list."), deepValidate(premiums, provider));
      // The sum's transform must be numeric, and policy.State is not.
      assertEquals(List.of("The value to add up for each amount must be a number."), deepValidate(sum(bundle, "policy.State"), provider));
      // Asking for the original value of a stored property such as Premium is accepted.
      assertEquals(List.of(), validate(property(bundle, "policy", "Premium", true), provider));
      assertEquals(List.of("Choose a property of an entity."), validate(property(bundle, "policy", null, false), provider));
      // Property references must point to stored properties, so Claims is refused.
      assertEquals(List.of("The property Claims is not stored in the database."), validate(property(bundle, "policy", "Claims", false), provider));
      RuleVariable variable = rule.appendRuleVariable();
      // A variable may not take the name of a context symbol, and policy is one.
      variable.setName("policy");
      variable.setExpression(code(bundle, "policy.Premium"));
      assertEquals(List.of("The name policy is already used by a symbol of the context."),
          InternalMethods.asRuleVariableInternal(variable).validate(provider));
    });
  }

  /** A lookup input "null" is the null keyword in any case (it was made "NULL", an unknown name). */
  @Test
  void lookupInputNullIsTheNullKeyword() {
    Transaction.runWithNewBundle(bundle -> {
      RuleLookupRequestDef request = new RuleLookupRequestDef(bundle);
      request.setTableID(PremiumRateLookupPlugin.TABLE_ID);
      // Each row gives the column ID, the column type and the input symbol. The state input is the
      // text Null in mixed case, and the premium input is code.
      for (String[] input : new String[][] {{PremiumRateLookupPlugin.STATE_COLUMN, "java.lang.String", "Null"},
          {PremiumRateLookupPlugin.PREMIUM_COLUMN, "java.lang.Number", "policy.Premium"}}) {
        RuleLookupParameterDef parameter = new RuleLookupParameterDef(bundle);
        parameter.setColumnID(input[0]);
        parameter.setColumnType(input[1]);
        parameter.setSymbol(input[2]);
        request.addToParametersDefinition(parameter);
      }
      RuleLookupValueDef value = new RuleLookupValueDef(bundle);
      value.setColumnID(PremiumRateLookupPlugin.RATE_COLUMN);
      value.setColumnType("java.math.BigDecimal");
      request.setValueDefinition(value);
      LookupExpressionFragment lookup = new LookupExpressionFragment(bundle);
      lookup.setRuleLookupRequestDef(request);

      // Validation returns a map with one entry for each input parameter, holding that input's
      // messages.
      Map<String, String[]> errors = InternalMethods.asLookupExpressionFragmentInternal(lookup)
          .validateLookupExpression(RuleContextDefinitionProviders.forKey(HostRuleContextDefinitionKeys.TC_POLICY), request, null);
      // Both inputs have entries. Their empty message arrays show that Null was accepted as the
      // null keyword and policy.Premium as a number.
      assertEquals(List.of("PremiumRate_Premium", "PremiumRate_State"), errors.keySet().stream().sorted().toList());
      assertEquals(List.of(), List.of(errors.get("PremiumRate_State")));
      assertEquals(List.of(), List.of(errors.get("PremiumRate_Premium")));
    });
  }
}
