/*
 * Saves a policy rule whose condition is premium greater than 1000, with a doubled-premium
 * variable and a notify-underwriter message. It then evaluates the rule through the shared
 * BizRulesEvaluator against two policies. createRule commits the rule in its own bundle and
 * returns its global ID. withHeadVersion reloads the head version by that ID in a fresh bundle, so
 * an edit committed in one call is what the next call loads. The tests show that compiled code is
 * kept for a version bean, and that a saved invalid rule is refused when it is evaluated.
 */
package com.elnovio.bizrules.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.Policy;
import entity.PolicyRule;
import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleVariable;
import entity.RuleVersion;

import gw.bizrules.IRuleContext;
import gw.bizrules.context.RuleContextBuilder;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import typekey.RuleConditionType;
import typekey.RuleOperator;

/**
 * Rule conditions, variables, parameters and templates compiled and evaluated against policy contexts.
 */
class BizRulesEvaluatorTest {
  /**
   * A premium of 500 is below the 1000 threshold and 2500 is above it, so only LARGE meets the
   * condition.
   */
  private static final Policy SMALL = new Policy("P-1", "CA", new BigDecimal("500"));
  private static final Policy LARGE = new Policy("P-2", "NY", new BigDecimal("2500"));

  private static Server _server;

  @BeforeAll
  static void boot() throws Exception {
    _server = Server.boot();
  }

  @AfterAll
  static void shutdown() throws Exception {
    _server.shutdown();
  }

  private static CodeExpressionFragment code(Bundle bundle, String text) {
    CodeExpressionFragment fragment = new CodeExpressionFragment(bundle);
    fragment.setCodeText(text);
    return fragment;
  }

  /** A saved rule "premium greater than 1000" with a variable and a message; returns its rule ID. */
  private static String createRule() {
    // A one-element array lets the lambda hand the ID out, since a lambda can only capture
    // effectively final locals.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _server.getVersionController().createNewRule(bundle, PolicyRule.TYPE);
      Rule rule = head.getHeadVersion().getRule();
      rule.setName("Large premium");
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      rule.getRuleCondition().setType(RuleConditionType.TC_ALLAND);
      // The starting line of the new rule is filled in, rather than a line being added.
      RuleConditionLine line = rule.getRuleCondition().getOrderedRuleConditionLines().get(0);
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText("policy.Premium");
      line.setOperator(RuleOperator.TC_GREATERTHAN);
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText("1000");
      RuleVariable doubled = rule.appendRuleVariable();
      doubled.setName("doubled");
      doubled.setExpression(code(bundle, "policy.Premium * 2"));
      RuleCommandDefinition command = rule.appendRuleCommandDefinition();
      command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
      RuleCommandParameter message = new RuleCommandParameter(bundle);
      message.setParameterName(NotifyUnderwriterAction.MESSAGE_PARAMETER);
      message.setExpression(code(bundle, "\"Policy \" + policy.PolicyNumber"));
      command.addToRuleCommandParameters(message);
      // The global rule ID is what withHeadVersion uses to load the rule again in later bundles.
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  /** Runs the body on the rule's head version, loaded in a new bundle that is then committed. */
  private static void withHeadVersion(String ruleId, Consumer<RuleVersion> body) {
    Transaction.runWithNewBundle(bundle -> body.accept(_server.getVersionController().loadHeadByRuleId(bundle, ruleId, false).getHeadVersion()));
  }

  private static IRuleContext context(Policy policy) {
    // Binds the given policy to the plugin's policy symbol for the policy context.
    return new RuleContextBuilder().forContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY)
        .withSymbol(PolicyRulesPlugin.POLICY_SYMBOL, policy).build();
  }

  private static boolean holds(RuleVersion version, Policy policy) {
    try {
      // Any exception is wrapped as a RuntimeException, so holds can be called inside the Consumer
      // lambdas.
      return BizRulesDependencies.getBizRulesEvaluator().evaluate(version.getRule().getRuleCondition(), version, context(policy));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void setRightOperand(RuleVersion version, String text) {
    ((CodeExpressionFragment) version.getRule().getRuleCondition().getOrderedRuleConditionLines().get(0).getRightOperand()).setCodeText(text);
  }

  @Test
  void conditionsVariablesParametersAndTemplatesEvaluate() {
    String ruleId = createRule();
    withHeadVersion(ruleId, version -> {
      BizRulesEvaluator evaluator = BizRulesDependencies.getBizRulesEvaluator();
      Rule rule = version.getRule();
      try {
        assertTrue(holds(version, LARGE));
        assertFalse(holds(version, SMALL));
        // The variable evaluates policy.Premium * 2, which for SMALL is 500 * 2 = 1000.
        assertEquals(new BigDecimal("1000"),
            evaluator.evaluate(InternalMethods.asRuleVariableInternal(rule.getOrderedRuleVariables().get(0)), version, context(SMALL)));
        // The parameters come back as an array; the only one added is the message.
        RuleCommandParameter message = rule.getOrderedRuleCommandDefinitions().get(0).getRuleCommandParameters()[0];
        assertEquals("Policy P-2", evaluator.evaluate(InternalMethods.asExpressionFragmentInternal(message.getExpression()), version, context(LARGE)));
        GosuTemplateExpressionFragment template = new GosuTemplateExpressionFragment(version.getBundle());
        // Each ${...} is replaced by its value, so SMALL gives 500 and P-1.
        template.setTemplateText("Premium of ${policy.Premium} for ${policy.PolicyNumber}");
        assertEquals("Premium of 500 for P-1", evaluator.evaluate(InternalMethods.asExpressionFragmentInternal(template), version, context(SMALL)));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  void compiledCodeIsKeptPerVersionAndAnInvalidRuleIsRefused() {
    String ruleId = createRule();
    withHeadVersion(ruleId, version -> {
      // This first evaluation compiles the condition for this version bean, and LARGE meets it.
      assertTrue(holds(version, LARGE));
      // the same bean version runs the code compiled first
      setRightOperand(version, "5000");
      // With a 5000 threshold, 2500 would not meet the condition. The result stays true, which
      // shows that the code compiled first is still used.
      assertTrue(holds(version, LARGE));
    });
    withHeadVersion(ruleId, version -> {
      // The edited version was committed, and this fresh load evaluates 2500 > 5000, which is
      // false.
      assertFalse(holds(version, LARGE));
      // Comparing the premium with a string makes the rule invalid, and this edit is committed for
      // the next load.
      setRightOperand(version, "\"high\"");
    });
    withHeadVersion(ruleId, version -> {
      // Evaluating the invalid version throws BizRuleValidationFailedException; its message names
      // the rule and its global version ID.
      BizRuleValidationFailedException e = assertThrows(BizRuleValidationFailedException.class,
          () -> BizRulesDependencies.getBizRulesEvaluator().evaluate(version.getRule().getRuleCondition(), version, context(LARGE)));
      assertEquals("The rule Large premium (version " + version.getGlobalVersionID() + ") cannot run: it is not valid.", e.getMessage());
    });
  }
}
