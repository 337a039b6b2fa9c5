/*
 * Drives the rule editor's page helpers against a booted host server, on policy rules. Each test
 * creates a rule in one bundle and then opens it in a second bundle through a details state holder
 * in edit mode. It then works the variable, condition and action controllers as the rule pages do,
 * and checks validation messages, display text and the stored rule. Some tests approve the saved
 * rule and fire the policy-saved triggering point, then read which policy numbers reached the
 * notify-underwriter action. One static server serves every test, booted once before them and shut
 * down once after.
 */
package gw.bizrules.pcf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ListExpressionFragment;
import entity.Policy;
import entity.PolicyRule;
import entity.Rule;
import entity.RuleHead;
import entity.RuleLookupParameterDef;

import gw.bizrules.BizRulesExecutor;
import gw.bizrules.GWRuleCommandDefinitionEnhancement;
import gw.bizrules.GWRuleLookupParameterDefEnhancement;
import gw.lang.reflect.TypeSystem;
import gw.pl.persistence.core.Bundle;
import gw.plugin.lookup.LookupMetadata;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.PolicyRuleActionUIConfigs;
import hostapp.PolicyRuleEditorPage;
import hostapp.PolicyRuleFactory;
import hostapp.PolicyRulesPageNavigation;
import hostapp.PolicySavedTriggeringPoint;
import hostapp.PremiumRateLookupPlugin;
import hostapp.ReferPolicyAction;
import hostapp.Server;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcf.api.PushedPopups;

import typekey.ReferralPriority;
import typekey.RuleConditionType;
import typekey.RuleOperator;
import typekey.RuleStatus;

/**
 * The rule editor's page helpers, driven as the host application's rule pages drive them, on policy rules.
 */
class RuleEditorPageTest {
  /**
   * Shared by every test: the version controller that creates, loads and approves rules, and the
   * plugin whose notify-underwriter action records the commands it receives.
   */
  private static Server _server;

  /**
   * Runs once before any test, so it must be static under JUnit's default per-method lifecycle;
   * every helper below dereferences the server it sets.
   */
  @BeforeAll
  static void boot() throws Exception {
    _server = Server.boot();
  }

  /**
   * Runs once after all tests; the executor triggers earlier in the class need the server still
   * up, which this ordering guarantees.
   */
  @AfterAll
  static void shutdown() throws Exception {
    _server.shutdown();
  }

  /** Creates a policy rule from the create-rule page and saves it; returns its rule ID. */
  private static String createRule(String name) {
    // A one-element array lets the lambda hand the ID out, since a lambda cannot assign a local
    // variable of the enclosing method.
    String[] ruleId = new String[1];
    // The rule is built in its own new bundle; later code finds it only by loading the head by ID
    // in other bundles, so the ID is the one handle kept.
    Transaction.runWithNewBundle(bundle -> {
      // An absent Optional asks the factory for a brand-new rule; createOrCloneRuleFromThePage
      // passes an existing rule instead to get a copy.
      RuleHead head = new PolicyRuleFactory(_server.getVersionController()).createRuleHead(Optional.absent());
      head.getHeadVersion().getRule().setName(name);
      // The global rule ID is the key loadHeadByRuleId takes in every later bundle.
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  /** The rule details page in edit mode on the rule, in a page bundle: edits, then saves as the page does. */
  private static void editAndSave(String ruleId, Consumer<Editor> edits) {
    // Each call edits in a fresh bundle, so a rule may be edited and saved several times, as
    // savingFromTheEditorCommitsTheRuleAndItsValidity does, each pass starting from what was last
    // saved.
    Transaction.runWithNewBundle(bundle -> {
      Editor editor = new Editor(bundle, ruleId);
      edits.accept(editor);
      // Runs the page's pre-save step after all edits; the stored display text, dropped blank
      // variable and validity that the saving test reads back are what this pass leaves in the
      // rule.
      editor._details.beforeUpdate();
    });
  }

  /** Types text into a formula input, as the page does. */
  private static void enter(ExpressionFragmentHolder<?, ?> input, String text) {
    // The cast means this helper only suits formula inputs; a holder switched to another mode
    // would throw ClassCastException here. The text is parsed by inputConversion first, and only
    // the resulting fragment is stored.
    TextExpressionFragmentHolder formula = (TextExpressionFragmentHolder) input;
    formula.setFragmentProp(formula.inputConversion(text));
  }

  /**
   * Returns the Gosu source behind an input's current fragment, which is how the tests compare
   * what each input mode generates, for example "policy#PolicyNumber" for a property input.
   */
  private static String gosuText(ExpressionFragmentHolder<?, ?> input) {
    return InternalMethods.asExpressionFragmentInternal(input.getFragment()).getGosuText();
  }

  /** The details page of a rule in edit mode, with its editor. */
  private static class Editor {
    /**
     * Built on the same bundle as the rule, so its location's bundle can seed a second page for
     * popups that share these edits.
     */
    final PolicyRuleEditorPage _page;
    /**
     * Owns the loaded head and the navigation, action UI configs and page location it was given;
     * the rule page controller comes from it.
     */
    final RuleDetailsStateHolder _details;
    /**
     * Reached for each section: variables, condition, actions and the rule context.
     */
    final RulePageController _controller;

    Editor(Bundle bundle, String ruleId) {
      // The true flag opens the page in edit mode, matching the editor-page description above.
      _page = new PolicyRuleEditorPage(bundle, true);
      RuleHead head = _server.getVersionController().loadHeadByRuleId(bundle, ruleId, false);
      _details = new RuleDetailsStateHolder(head, new PolicyRulesPageNavigation(_server.getVersionController()),
          PolicyRuleActionUIConfigs.create(), _page.getLocation());
      // The latest version is made editable before the controller is read, and every edit in the
      // tests goes through that controller.
      _details.makeLatestVersionEditable();
      _controller = _details.getRulePageController();
    }

    /**
     * A shortcut used wherever a test works on the condition section; it returns whatever
     * controller the page controller currently holds.
     */
    ConditionBuilderController condition() {
      return _controller.getConditionBuilderController();
    }

    /** Adds a condition line "left operator right" (formula operands) at the end. */
    RuleConditionLineHolder addLine(String left, RuleOperator operator, String right) {
      // An empty selection array with true appends a new line; the code then relies on the new
      // line being the last holder in the list.
      condition().addNewLine(new RuleConditionLineHolder[0], true);
      RuleConditionLineHolder line = condition().getConditionLineHolders().get(condition().getConditionLineHolders().size() - 1);
      enter(line.getLeftOperandHolder(), left);
      line.setLineOperator(operator);
      // A null right operand leaves that input untouched, for operators such as has-a-value or
      // has-no-value that take no right side.
      if (right != null) {
        enter(line.getRightOperandHolder(), right);
      }
      return line;
    }
  }

  @Test
  void openRuleVersionSwitchesTheContextOfAllThreeSections() {
    String ruleId = createRule("Premium raised");
    editAndSave(ruleId, editor -> {
      RulePageController controller = editor._controller;
      assertEquals("A policy", controller.getRuleContextDefinitionKeyDescription());
      RuleVariableHolder variable = controller.getRuleVariableController().addRuleVariable();
      variable.getVariable().setName("previousPremium");
      ((TextExpressionFragmentHolder) variable.getExpressionFragHolder()).setValue("previous.Premium");
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      RuleConditionLineHolder line = editor.addLine("previous.Premium", RuleOperator.TC_LESSTHAN, "policy.Premium");
      RuleCommandDefinitionHolder action = controller.getCommandDefinitionController().addCommandDefinition();
      action.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameterHolder message = action.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      message.setMode(ExpressionInputMode.formula);
      message.setValue("previous.PolicyNumber");
      // All three holders are checked before the switch, so the later false results show the
      // context change cleared them rather than them never having failed.
      assertTrue(variable.getHasErrors(true));
      assertTrue(line.getLeftOperandHolder().getHasErrors(true));
      assertTrue(message.getHasErrors(true));

      // Changing the context key is the only step between the failing and passing checks, so it is
      // what refreshes the symbols for variables, condition and actions together.
      controller.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE);
      assertEquals("A policy and its previous state", controller.getRuleContextDefinitionKeyDescription());
      assertFalse(variable.getHasErrors(true));
      assertFalse(line.getLeftOperandHolder().getHasErrors(true));
      assertArrayEquals(new String[0], line.validate(true));
      assertFalse(message.getHasErrors(true));
      assertFalse(controller.getHasErrorsInScope());
    });
  }

  @Test
  void defineVariables() {
    String ruleId = createRule("Doubled premium");
    editAndSave(ruleId, editor -> {
      RuleVariableController variables = editor._controller.getRuleVariableController();
      RuleVariableHolder doubled = variables.addRuleVariable();
      doubled.getVariable().setName("doubled");
      ((TextExpressionFragmentHolder) doubled.getExpressionFragHolder()).setValue("policy.Premium * 2");
      assertArrayEquals(new String[0], doubled.validate());
      assertEquals("BigDecimal", doubled.getType());
      // a valid variable joins the context of the condition
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      // The left operand "doubled" resolves only because the variable above validated; the end of
      // this method shows the same operand failing once the variable is gone.
      RuleConditionLineHolder line = editor.addLine("doubled", RuleOperator.TC_GREATERTHAN, "3000");
      assertFalse(line.getLeftOperandHolder().getHasErrors(true));

      RuleVariableHolder bad = variables.addRuleVariable();
      // "2 x" is rejected as a name, since it starts with a digit and contains a space, while its
      // expression alone is valid.
      bad.getVariable().setName("2 x");
      ((TextExpressionFragmentHolder) bad.getExpressionFragHolder()).setValue("policy.Premium");
      assertTrue(bad.validate().length > 0);
      assertFalse(bad.isNameValid());
      bad.getVariable().setName("selfish");
      ((TextExpressionFragmentHolder) bad.getExpressionFragHolder()).setValue("selfish");
      assertTrue(Arrays.asList(bad.validate()).contains("The expression of a variable cannot use the variable itself."));
      assertTrue(bad.isNameValid());
      variables.removeRuleVariable(bad);
      // Removing the bad holder also removes its entity, leaving the one good variable in both
      // lists.
      assertEquals(1, editor._controller.getRule().getOrderedRuleVariables().size());
      assertEquals(1, variables.getRuleVariableHolders().size());

      variables.removeRuleVariable(doubled);
      assertTrue(editor._controller.getRule().getOrderedRuleVariables().isEmpty());
      // With doubled removed the condition line's left operand no longer resolves, so removal
      // propagates to lines that used the variable.
      assertTrue(line.getLeftOperandHolder().getHasErrors(true));
    });
  }

  @Test
  void buildTheCondition() {
    String ruleId = createRule("Claims");
    editAndSave(ruleId, editor -> {
      ConditionBuilderController condition = editor.condition();
      condition.setRuleConditionType(RuleConditionType.TC_ALLAND);
      RuleConditionLineHolder premium = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
      RuleConditionLineHolder state = editor.addLine("policy.State", RuleOperator.TC_EQUALS, "\"CA\"");
      // One redraw per added line: two lines give a count of two on both the editable list and its
      // summary.
      assertEquals(2, editor._page.getIterator(PolicyRuleEditorPage.CONDITION_LINES).getRedrawCount());
      assertEquals(2, editor._page.getIterator(PolicyRuleEditorPage.CONDITION_LINES_SUMMARY).getRedrawCount());
      assertArrayEquals(new String[0], condition.validate());
      // Whitespace runs are collapsed to one space before comparing, so the check ignores how the
      // formatter spaces or breaks the text.
      assertEquals("policy.Premium is greater than 1000 and policy.State equals \"CA\"", condition.formattedDisplayText().replaceAll("\\s+", " "));

      // After moving state up, the first line is state and the second premium; canMoveUp is false
      // for the line now at the top.
      condition.moveLinesUp(new RuleConditionLineHolder[] {state});
      assertEquals(List.of(state, premium), condition.getConditionLineHolders());
      assertFalse(condition.canMoveUp(state));
      // Switching to OR changes only the joining word; the line order from the move carries into
      // the text.
      condition.setRuleConditionType(RuleConditionType.TC_ALLOR);
      assertEquals("policy.State equals \"CA\" or policy.Premium is greater than 1000", condition.formattedDisplayText().replaceAll("\\s+", " "));

      // has-a-value needs no right operand, so the line is complete without one.
      RuleConditionLineHolder empty = editor.addLine("policy.PolicyNumber", RuleOperator.TC_HASAVALUE, null);
      assertTrue(empty.isNoRHSRequiredOperator());
      condition.setRuleConditionType(RuleConditionType.TC_ADVANCED);
      assertTrue(condition.isAdvancedCondition());
      // A left parenthesis on state, the first line, without a matching right one makes the
      // advanced condition invalid.
      state.getLine().setLeftParens(typekey.Parentheses.TC_ONE);
      assertTrue(condition.validate().length > 0);
      // Closing it on premium, the second line, balances the group over the first two lines, so
      // validation passes with the third line outside it.
      premium.getLine().setRightParens(typekey.Parentheses.TC_ONE);
      assertArrayEquals(new String[0], condition.validate());
      // prettyPrint returns HTML spans per token, with &nbsp; between them, while
      // formattedDisplayText gives the same tokens as plain text.
      assertTrue(condition.prettyPrint().startsWith("<span class=\"gw-bizrules-other-text\">(</span>&nbsp;<span class=\"gw-bizrules-expression\">policy.State</span>"));
      assertTrue(condition.formattedDisplayText().startsWith("( policy.State equals \"CA\""));
      condition.removeLine(empty);
      assertEquals(2, condition.getConditionLineHolders().size());
      assertEquals(2, editor._controller.getRule().getRuleCondition().getOrderedRuleConditionLines().size());
    });
  }

  @Test
  void enterValuesInEachInputModeAndNestedConditionsInTheirPopups() {
    String ruleId = createRule("Referral");
    editAndSave(ruleId, editor -> {
      RuleCommandDefinitionHolder refer = editor._controller.getCommandDefinitionController().addCommandDefinition();
      refer.setRuleActionKey(HostRuleActionKeys.TC_REFERPOLICY);
      RuleCommandParameterHolder urgent = refer.getParameterHolder(ReferPolicyAction.URGENT_PARAMETER);
      RuleCommandParameterHolder reviewBy = refer.getParameterHolder(ReferPolicyAction.REVIEW_BY_PARAMETER);
      RuleCommandParameterHolder priority = refer.getParameterHolder(ReferPolicyAction.PRIORITY_PARAMETER);
      RuleCommandParameterHolder reason = refer.getParameterHolder(ReferPolicyAction.REASON_PARAMETER);
      urgent.setValue(true);
      // The millisecond value given here reappears unchanged in the generated Gosu checked below.
      reviewBy.setValue(new Date(1798761600000L));
      // Priority gets typekey mode set explicitly before a typekey value is entered; its range
      // lists only the two values the action allows.
      priority.setMode(ExpressionInputMode.typekey);
      assertEquals(List.of(ReferralPriority.TC_NORMAL, ReferralPriority.TC_HIGH), ((TypekeyExpressionFragmentHolder) priority.getFragHolder()).getTypeKeyRange());
      priority.setValue(ReferralPriority.TC_HIGH);
      // A string with ${...} lands in template mode, and its Gosu text is the same string.
      reason.setValue("Premium of ${policy.Premium}");
      assertEquals(List.of(ExpressionInputMode.bool, ExpressionInputMode.date, ExpressionInputMode.typekey, ExpressionInputMode.template),
          Arrays.stream(refer.getParameterHolders()).map(RuleCommandParameterHolder::getMode).collect(Collectors.toList()));
      assertEquals(List.of("true", "new java.util.Date(1798761600000)", "typekey.ReferralPriority.get(\"high\")", "Premium of ${policy.Premium}"),
          Arrays.stream(refer.getParameterHolders()).map(parameter -> gosuText(parameter.getFragHolder())).collect(Collectors.toList()));
      assertFalse(refer.getHasErrors(true));

      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      // Comma-separated text under the is-in operator is stored as a list fragment rather than a
      // plain formula.
      RuleConditionLineHolder list = editor.addLine("policy.State", RuleOperator.TC_ISIN, "\"CA\", \"NY\"");
      assertTrue(list.getRightOperandHolder().getFragment() instanceof ListExpressionFragment);
      assertArrayEquals(new String[0], list.validate(true));
      // last saved values and property references take the stored columns of an entity
      RuleConditionLineHolder lastSaved = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
      // Last-saved-value mode wraps the property in getOriginalValue with a property reference, so
      // only stored columns qualify; Claims fails with the not-stored message.
      lastSaved.updateModeForFragment(lastSaved.getLeftOperandHolder(), ExpressionInputMode.lastsavedvalue);
      lastSaved.getLeftOperandHolder().setValue("policy.Premium");
      assertEquals(ExpressionInputMode.lastsavedvalue, lastSaved.getLeftOperandHolder().getMode());
      assertEquals("policy.getOriginalValue(policy#Premium)", gosuText(lastSaved.getLeftOperandHolder()));
      assertArrayEquals(new String[0], lastSaved.validate(true));
      lastSaved.getLeftOperandHolder().setValue("policy.Claims");
      assertArrayEquals(new String[] {"The property Claims is not stored in the database."}, lastSaved.getLeftOperandHolder().validate(true));
      editor.condition().removeLine(lastSaved);

      // Clearing the popup log first makes the final check list only popups pushed in this method.
      PushedPopups.clear();
      // A second page on the same bundle gives the nested controllers a location; its edits share
      // the rule's bundle.
      PolicyRuleEditorPage popup = new PolicyRuleEditorPage(editor._page.getLocation().getBundle(), true);
      RuleConditionLineHolder contains = editor.addLine("policy.Claims", RuleOperator.TC_CONTAINS, null);
      ContainsExpressionFragmentHolder claim = (ContainsExpressionFragmentHolder) contains.getRightOperandHolder();
      claim.pushPopup();
      RuleConditionLineHolder nestedLine = claim.getInitializedNestedController(popup.getLocation()).getConditionLineHolders().get(0);
      // The fragment's additional symbol name is the per-element variable, shown as "bigDecimal"
      // in the label.
      enter(nestedLine.getLeftOperandHolder(), claim.getFragment().getAdditionalSymbolName());
      nestedLine.setLineOperator(RuleOperator.TC_GREATERTHAN);
      enter(nestedLine.getRightOperandHolder(), "5000");
      // Committing the popup is what fixes the nested condition into the label text checked next.
      claim.onCommit();
      assertEquals("a bigDecimal such that bigDecimal is greater than 5000", claim.getLabelandNestedText());
      assertArrayEquals(new String[0], contains.validate(true));

      RuleConditionLineHolder sum = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "10000");
      sum.updateModeForFragment(sum.getLeftOperandHolder(), ExpressionInputMode.sum);
      SumExpressionFragmentHolder claims = (SumExpressionFragmentHolder) sum.getLeftOperandHolder();
      claims.pushPopup();
      enter(claims.getIterableHolder(), "policy.Claims");
      enter(claims.getNumericTransformHolder(), claims.getFragment().getAdditionalSymbolName() + " * 2");
      claims.onCommit();
      assertEquals("Sum of bigDecimal * 2 for each bigDecimal in policy.Claims", claims.getLabelandNestedText());
      assertFalse(claims.getHasErrorsInScope());

      RuleConditionLineHolder count = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "2");
      count.updateModeForFragment(count.getLeftOperandHolder(), ExpressionInputMode.count);
      CountExpressionFragmentHolder counted = (CountExpressionFragmentHolder) count.getLeftOperandHolder();
      counted.pushPopup();
      enter(counted.getIterableHolder(), "policy.Claims");
      // Count's nested condition is disabled until enabled here; with it enabled but empty,
      // validation reports the definition has errors.
      counted.setConditionDisabled(false);
      RuleConditionLineHolder counting = counted.getInitializedNestedController(popup.getLocation()).getConditionLineHolders().get(0);
      assertArrayEquals(new String[] {"The definition has errors."}, counted.validate(true));
      enter(counting.getLeftOperandHolder(), counted.getFragment().getAdditionalSymbolName());
      counting.setLineOperator(RuleOperator.TC_GREATERTHAN);
      enter(counting.getRightOperandHolder(), "500");
      counted.onCommit();
      assertEquals("Count number of each bigDecimal in policy.Claims such that bigDecimal is greater than 500", counted.getLabelandNestedText());
      assertArrayEquals(new String[0], count.validate(true));
      RuleConditionLineHolder cancelled = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "2");
      cancelled.updateModeForFragment(cancelled.getLeftOperandHolder(), ExpressionInputMode.count);
      CountExpressionFragmentHolder untouched = (CountExpressionFragmentHolder) cancelled.getLeftOperandHolder();
      // Pushed and cancelled with nothing entered, the count still needs both list and condition,
      // and the cancelled push still appears in the popup log.
      untouched.pushPopup();
      untouched.onCancel();
      assertArrayEquals(new String[] {"Define the list and its condition."}, untouched.validate(true));
      editor.condition().removeLine(cancelled);
      assertEquals(List.of("ContainsExpressionPopup", "SumExpressionPopup", "CountExpressionPopup", "CountExpressionPopup"),
          PushedPopups.getPushed().stream().map(PushedPopups.PushedPopup::getPopupName).collect(Collectors.toList()));
      assertArrayEquals(new String[0], editor.condition().validate());
    });
  }

  /** Switches the operand to a lookup of the premium rate for the policy's state and premium, as the lookup popup does. */
  private static LookupExpressionFragmentHolder choosePremiumRate(RuleConditionLineHolder line, String state, String premium) {
    line.updateModeForFragment(line.getLeftOperandHolder(), ExpressionInputMode.lookup);
    LookupExpressionFragmentHolder lookup = (LookupExpressionFragmentHolder) line.getLeftOperandHolder();
    lookup.pushPopup();
    lookup.updateLookupMetadataMap();
    // Only the premium-rate table is offered for this context, so it is the one choice for
    // setCurrentTable.
    assertEquals(List.of(PremiumRateLookupPlugin.TABLE_ID),
        lookup.filterListLookupMetadata().stream().map(LookupMetadata::getTableID).collect(Collectors.toList()));
    lookup.setCurrentTable(PremiumRateLookupPlugin.TABLE_ID);
    RuleLookupParameterDef[] inputs = lookup.getOrCreateLookupRequestDefinition();
    assertEquals(List.of("State", "Premium"),
        Arrays.stream(inputs).map(GWRuleLookupParameterDefEnhancement::getColumnName).collect(Collectors.toList()));
    inputs[0].setSymbol(state);
    inputs[1].setSymbol(premium);
    lookup.validateLookupExpression();
    return lookup;
  }

  @Test
  void useLookupTableValue() {
    String ruleId = createRule("High rate");
    editAndSave(ruleId, editor -> {
      // Both tests here that fire the executor mark their rule available to run before approving
      // it.
      editor._controller.getRule().setAvailableToRun(true);
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      RuleConditionLineHolder line = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "0.04");
      PushedPopups.clear();
      LookupExpressionFragmentHolder lookup = choosePremiumRate(line, "policy.State", "policy.Premium");
      assertEquals("LookupExpressionPopup", PushedPopups.getPushed().get(0).getPopupName());
      assertArrayEquals(new String[0], lookup.getLookupInputErrors("Premium"));
      assertFalse(lookup.getHasErrorsInScope());
      // Conversion and the cache clear come before onCommit, the order the popup's commit follows
      // here.
      lookup.inputConversion();
      lookup.clearCacheOnCommit();
      lookup.onCommit();
      assertEquals("Lookup in Premium rate for ( policy.State, policy.Premium ) returns \"Rate\"", lookup.getLabelandNestedText());
      // The lookup's type is the rate column's BigDecimal, which the greater-than comparison with
      // 0.04 needs.
      assertEquals(TypeSystem.get(BigDecimal.class), lookup.getType());
      assertArrayEquals(new String[0], line.validate(true));
      RuleCommandDefinitionHolder notify = editor._controller.getCommandDefinitionController().addCommandDefinition();
      notify.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER).setMode(ExpressionInputMode.formula);
      notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER).setValue("policy.PolicyNumber");
      assertFalse(editor._controller.getHasErrorsInScope());
    });
    // Approval happens in a separate bundle after the save, so the executor sees the saved,
    // approved version.
    Transaction.runWithNewBundle(bundle -> _server.getVersionController().changeHeadVersionStatus(
        _server.getVersionController().loadHeadByRuleId(bundle, ruleId, false), RuleStatus.TC_APPROVED));

    // the rate is 0.06 in California from a premium of 2000, and 0.03 in New York
    _server.getPlugin().getNotifyUnderwriterAction().clearReceivedCommands();
    BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(new Policy("P-1", "CA", new BigDecimal("2500"))));
    BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(new Policy("P-2", "NY", new BigDecimal("800"))));
    assertEquals(List.of("P-1"), _server.getPlugin().getNotifyUnderwriterAction().getReceivedCommands().stream()
        .map(received -> received.getParameterValues().get(NotifyUnderwriterAction.MESSAGE_PARAMETER)).collect(Collectors.toList()));
  }

  @Test
  void lookupInputErrorsAndClearing() {
    String ruleId = createRule("Rate errors");
    editAndSave(ruleId, editor -> {
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      RuleConditionLineHolder line = editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "0.04");
      line.updateModeForFragment(line.getLeftOperandHolder(), ExpressionInputMode.lookup);
      LookupExpressionFragmentHolder empty = (LookupExpressionFragmentHolder) line.getLeftOperandHolder();
      assertArrayEquals(new String[] {"Define the lookup."}, empty.validate(true));
      assertTrue(empty.isViewed());

      LookupExpressionFragmentHolder lookup = choosePremiumRate(line, "policy.State", "\"much\"");
      assertEquals(1, lookup.getLookupInputErrors("Premium").length);
      assertTrue(lookup.getHasErrorsInScope());
      // the user clears the table chosen and commits
      lookup.setCurrentTable(null);
      lookup.inputConversion();
      assertEquals("", lookup.getFragment().getLookupExpression());
      assertFalse(lookup.getHasErrorsInScope());
    });
  }

  @Test
  void defineActionsAndTheirParameters() {
    String ruleId = createRule("Actions");
    editAndSave(ruleId, editor -> {
      CommandDefinitionController actions = editor._controller.getCommandDefinitionController();
      RuleCommandDefinitionHolder notify = actions.addCommandDefinition();
      assertEquals(List.of(HostRuleActionKeys.TC_NOTIFYUNDERWRITER, HostRuleActionKeys.TC_REFERPOLICY), notify.getAllRuleActionKeys());
      // A newly added action has no key yet, so it fails with the value-required message until one
      // is chosen.
      assertArrayEquals(new String[] {"Enter a value."}, notify.validate());
      notify.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameterHolder message = notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      RuleCommandParameterHolder subject = notify.getParameterHolder(NotifyUnderwriterAction.SUBJECT_PARAMETER);
      // The message defaults to property mode; formula and property are its only legal modes.
      assertEquals(ExpressionInputMode.property, message.getMode());
      assertEquals(Set.of(ExpressionInputMode.formula, ExpressionInputMode.property), message.getLegalAvailableModes());
      assertArrayEquals(new String[] {"Enter a value."}, message.validate(true));
      message.setMode(ExpressionInputMode.formula);
      message.setValue("\"Please review \" + policy.PolicyNumber");
      // The subject is hidden but keeps a default that tracks the rule context: "Policy" now,
      // "Policy change" after the switch below.
      assertFalse(subject.getUIConfig().isVisible());
      assertEquals("\"Policy\"", subject.getValue());
      assertFalse(notify.getHasErrors(true));

      RuleCommandDefinitionHolder refer = actions.addCommandDefinition();
      refer.setRuleActionKey(HostRuleActionKeys.TC_REFERPOLICY);
      refer.getParameterHolder(ReferPolicyAction.URGENT_PARAMETER).setValue(false);
      // The review-by date is still empty, which keeps the action section in error until refer is
      // removed.
      assertArrayEquals(new String[] {"Enter a value."}, refer.getParameterHolder(ReferPolicyAction.REVIEW_BY_PARAMETER).validate(true));
      assertTrue(actions.getHasErrorsInScope());

      // Moving notify down swaps the pair; sequence numbers follow list order, starting at 1.
      actions.moveLinesDown(new RuleCommandDefinitionHolder[] {notify});
      assertEquals(List.of(refer, notify), actions.getCommandDefinitionHolders());
      assertEquals(1, GWRuleCommandDefinitionEnhancement.getSequenceNumber(refer.getCommandDefinition()));
      assertEquals(2, GWRuleCommandDefinitionEnhancement.getSequenceNumber(notify.getCommandDefinition()));
      assertEquals(1, editor._page.getIterator(PolicyRuleEditorPage.COMMAND_DEFINITIONS).getRedrawCount());
      editor._controller.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICYCHANGE);
      assertEquals("\"Policy change\"", notify.getParameterHolder(NotifyUnderwriterAction.SUBJECT_PARAMETER).getValue());

      actions.removeCommandDefinition(refer);
      assertEquals(List.of(notify), actions.getCommandDefinitionHolders());
      // Removal also drops the entity, so the rule keeps only notify's command definition.
      assertEquals(List.of(notify.getCommandDefinition()), editor._controller.getRule().getOrderedRuleCommandDefinitions());
      assertFalse(actions.getHasErrorsInScope());
    });
  }

  @Test
  void aNewActionIsCheckedAgainstTheVariablesActionsMayUse() {
    String ruleId = createRule("Claims count");
    editAndSave(ruleId, editor -> {
      RuleVariableHolder count = editor._controller.getRuleVariableController().addRuleVariable();
      count.getVariable().setName("n");
      count.updateModeForFragment(count.getExpressionFragHolder(), ExpressionInputMode.count);
      CountExpressionFragmentHolder claims = (CountExpressionFragmentHolder) count.getExpressionFragHolder();
      claims.pushPopup();
      enter(claims.getIterableHolder(), "policy.Claims");
      claims.onCommit();
      assertArrayEquals(new String[0], count.validate());
      RuleCommandDefinitionHolder notify = editor._controller.getCommandDefinitionController().addCommandDefinition();
      notify.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameterHolder message = notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      message.setMode(ExpressionInputMode.formula);
      message.setValue("\"claims: \" + n");
      assertArrayEquals(new String[] {"Could not resolve symbol for : n"}, message.validate(true));
    });
  }

  @Test
  void savingFromTheEditorCommitsTheRuleAndItsValidity() {
    String ruleId = createRule("Saved");
    editAndSave(ruleId, editor -> {
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      editor.addLine("policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
      // Added with no name or expression; the check after saving shows no variable stored.
      editor._controller.getRuleVariableController().addRuleVariable();
    });
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = _server.getVersionController().loadHeadByRuleId(bundle, ruleId, false).getHeadVersion().getRule();
      assertEquals("policy.Premium is greater than 1000", InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).getFormattedDisplayText());
      assertTrue(rule.getOrderedRuleVariables().isEmpty());
      assertTrue(rule.getValidationInfo().isValid());
    });

    // The one-line form of editAndSave: this edit only adds a line the policy context cannot
    // resolve.
    editAndSave(ruleId, editor -> editor.addLine("previous.Premium", RuleOperator.TC_LESSTHAN, "policy.Premium"));
    Transaction.runWithNewBundle(bundle -> {
      Rule rule = _server.getVersionController().loadHeadByRuleId(bundle, ruleId, false).getHeadVersion().getRule();
      assertEquals(2, rule.getRuleCondition().getOrderedRuleConditionLines().size());
      // The rule is saved despite the error; the stored validity records it as invalid.
      assertFalse(rule.getValidationInfo().isValid());
    });

    // operators without a right operand, and a message that is a property of the policy (the default mode)
    String withoutState = createRule("Without a state");
    editAndSave(withoutState, editor -> {
      editor._controller.getRule().setAvailableToRun(true);
      editor.condition().setRuleConditionType(RuleConditionType.TC_ALLAND);
      editor.addLine("policy.PolicyNumber", RuleOperator.TC_HASAVALUE, null);
      editor.addLine("policy.State", RuleOperator.TC_HASNOVALUE, null);
      RuleCommandDefinitionHolder notify = editor._controller.getCommandDefinitionController().addCommandDefinition();
      notify.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      // Without setMode the message stays in property mode, so the value becomes the property
      // reference checked next.
      notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER).setValue("policy.PolicyNumber");
      assertEquals("policy#PolicyNumber", gosuText(notify.getParameterHolder(NotifyUnderwriterAction.MESSAGE_PARAMETER).getFragHolder()));
      assertFalse(editor._controller.getHasErrorsInScope());
    });
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _server.getVersionController().loadHeadByRuleId(bundle, withoutState, false);
      assertTrue(head.getHeadVersion().getRule().getValidationInfo().isValid());
      _server.getVersionController().changeHeadVersionStatus(head, RuleStatus.TC_APPROVED);
    });
    _server.getPlugin().getNotifyUnderwriterAction().clearReceivedCommands();
    // P-4 has a policy number and a null state, so both lines hold; P-5 has a state, so only P-4
    // is notified.
    BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(new Policy("P-4", null, new BigDecimal("800"))));
    BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(new Policy("P-5", "NY", new BigDecimal("800"))));
    assertEquals(List.of("P-4"), _server.getPlugin().getNotifyUnderwriterAction().getReceivedCommands().stream()
        .map(received -> received.getParameterValues().get(NotifyUnderwriterAction.MESSAGE_PARAMETER)).collect(Collectors.toList()));
  }

  @Test
  void createOrCloneRuleFromThePage() {
    String ruleId = createRule("Large premium");
    Transaction.runWithNewBundle(bundle -> {
      PolicyRule rule = (PolicyRule) _server.getVersionController().loadHeadByRuleId(bundle, ruleId, false).getHeadVersion().getRule();
      assertEquals(HostTriggeringPointKeys.TC_POLICYSAVED, rule.getTriggeringPointKey());
      assertEquals(HostRuleContextDefinitionKeys.TC_POLICY, rule.getRuleContextDefinitionKey());

      // The clone is made in the same bundle as the loaded original; the two IDs differ.
      RuleHead clone = new PolicyRuleFactory(_server.getVersionController()).createRuleHead(Optional.of(rule));
      Rule copy = clone.getHeadVersion().getRule();
      assertTrue(copy instanceof PolicyRule);
      assertEquals("Copy of Large premium", copy.getName());
      assertNotEquals(ruleId, clone.getGlobalRuleID());
      assertEquals(HostRuleContextDefinitionKeys.TC_POLICY, copy.getRuleContextDefinitionKey());
    });
  }
}
