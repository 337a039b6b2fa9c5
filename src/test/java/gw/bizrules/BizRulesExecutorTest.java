/*
 * Creates policy rules through the version controller, fires the policy-saved triggering point on
 * the executor singleton, and reads back the commands the host's NotifyUnderwriterAction received.
 * createRule takes a callback that fills in the rule's condition, variables and commands using the
 * condition, variable, command and code helpers. fire clears the action's record before each
 * trigger, so its result covers that one trigger only. The tests check which rules run, the JSON
 * audit lines captured from System.err, what a condition sees of a policy changed in an open
 * bundle, when approved and deployed versions take effect, and that a trigger from inside an
 * action is refused.
 */
package gw.bizrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.CodeExpressionFragment;
import entity.Policy;
import entity.PolicyRule;
import entity.PropertyReferenceExpressionFragment;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleVariable;
import entity.RuleVersion;
import entity.SumExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.pl.persistence.core.Bundle;
import gw.transaction.Transaction;

import hostapp.HostRuleActionKeys;
import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.NotifyUnderwriterAction;
import hostapp.PolicySavedTriggeringPoint;
import hostapp.Server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import typekey.RuleConditionType;
import typekey.RuleOperator;
import typekey.RuleStatus;

/**
 * Firing the policy-saved triggering point of the host stand-in: conditions, variables and parameters, the audit
 * lines, the cache of evaluated versions, and re-entry.
 */
class BizRulesExecutorTest {
  /**
   * SMALL's premium of 500 is below the 1000 the conditions test for, and LARGE's 2500 is above
   * it; NOOPBizRulesExecutorTest and the expected audit line use LARGE too.
   */
  static final Policy SMALL = new Policy("P-1", "CA", new BigDecimal("500"));
  static final Policy LARGE = new Policy("P-2", "NY", new BigDecimal("2500"));

  /** The store outlives a shutdown: each test starts without the rules of the others. */
  @BeforeEach
  void startWithAnEmptyStore() {
    EntityStore.get().clear();
  }

  @Test
  void triggerRunsTheCommandsOfTheRulesWhoseConditionHolds() throws Exception {
    // Deployment is off in this boot, so the drafts from createRule are the versions that fire.
    Server server = Server.boot();
    try {
      createRule(server, "Large premium", (rule, bundle) -> {
        condition(rule, "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
        command(rule, bundle, "message", "\"Large\"");
      });
      createRule(server, "Every policy", (rule, bundle) -> {
        variable(rule, bundle, "number", "policy.PolicyNumber");
        command(rule, bundle, "message", "\"Policy \" + number", "subject", "policy.State");
      });

      // SMALL fails 500 > 1000, so only the rule without a condition runs. Its message evaluates
      // to "Policy " + P-1 = Policy P-1, and its subject to the state CA.
      List<NotifyUnderwriterAction.ReceivedCommand> received = fire(server, SMALL);

      assertEquals(1, received.size());
      assertEquals("Every policy", received.get(0).getRuleName());
      assertEquals(Map.of("message", "Policy P-1", "subject", "CA"), received.get(0).getParameterValues());
    } finally {
      server.shutdown();
    }
  }

  @Test
  void eachVersionIsAuditedAndAnInvalidDraftRunsNoAction() throws Exception {
    Server server = Server.boot();
    try {
      String validId = createRule(server, "Large premium", (rule, bundle) -> {
        condition(rule, "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
        command(rule, bundle, "message", "\"Large\"");
      });
      String invalidId = createRule(server, "Broken", (rule, bundle) -> {
        condition(rule, "policy.NoSuchProperty", RuleOperator.TC_GREATERTHAN, "1000");
        command(rule, bundle, "message", "\"Broken\"");
      });

      List<JSONObject> lines = auditLines(() -> fire(server, LARGE));

      assertEquals(List.of("Large premium"), server.getPlugin().getNotifyUnderwriterAction().getReceivedCommands().stream()
          .map(NotifyUnderwriterAction.ReceivedCommand::getRuleName).collect(Collectors.toList()));
      // One audit line per rule version, the valid rule first. The valid line records the
      // condition's result and each command with its evaluated parameters, while the invalid draft
      // records ValidRule false and no action runs for it.
      assertEquals(2, lines.size());
      JSONObject valid = expectedAuditLine(server, validId, "Large premium")
          .put("Condition", true)
          .put("Commands", new JSONArray().put(new JSONObject().put("RuleActionKey", "NotifyUnderwriter").put("message", "Large")));
      // similar compares the JSON content regardless of key order, and the actual line serves as
      // the failure message.
      assertTrue(valid.similar(lines.get(0)), lines.get(0).toString());
      JSONObject invalid = expectedAuditLine(server, invalidId, "Broken").put("ValidRule", false);
      assertTrue(invalid.similar(lines.get(1)), lines.get(1).toString());
    } finally {
      server.shutdown();
    }
  }

  @Test
  void aSumOverNoClaimsAndTheLastSavedPremiumOfAPolicyChangedInItsBundle() throws Exception {
    Server server = Server.boot();
    try {
      createRule(server, "Premium raised", (rule, bundle) -> {
        // netClaims sums c over policy.Claims; with no claims the sum is 0.
        SumExpressionFragment sum = new SumExpressionFragment(bundle);
        sum.setAdditionalSymbolName("c");
        sum.setIterableExpression(code(bundle, "policy.Claims"));
        sum.setNumericTransformExpression(code(bundle, "c"));
        sum.setRuleCondition(new RuleCondition(bundle));
        sum.getRuleCondition().setType(RuleConditionType.TC_ALWAYSTRUE);
        RuleVariable netClaims = rule.appendRuleVariable();
        netClaims.setName("netClaims");
        netClaims.setExpression(sum);
        condition(rule, "policy.Premium", RuleOperator.TC_LESSTHAN, "policy.Premium - netClaims");
        // The condition's left operand is replaced by a property reference that yields the premium
        // as last saved rather than its current value; the generated code fragment is removed
        // first.
        RuleConditionLine line = rule.getRuleCondition().getOrderedRuleConditionLines().get(0);
        line.getLeftOperand().remove();
        PropertyReferenceExpressionFragment lastSaved = new PropertyReferenceExpressionFragment(bundle);
        lastSaved.setRootObjectExpressionAndDenorm("policy");
        lastSaved.setPropertyNameAndDenorm("Premium");
        lastSaved.setGenerateOriginalValue(true);
        line.setLeftOperand(lastSaved);
        command(rule, bundle, "message", "\"Raised\"");
      });
      Policy[] saved = new Policy[1];
      Transaction.runWithNewBundle(bundle -> saved[0] = new Policy("P-3", "CA", new BigDecimal("1000")));

      // Saved at 1000 and unchanged: 1000 < 1000 - 0 is false, so nothing runs.
      assertEquals(0, fire(server, saved[0]).size());
      // Inside the bundle the premium is 1500 while the saved value is still 1000, so 1000 < 1500
      // - 0 holds; the trigger has to run before the bundle commits for the two to differ.
      Transaction.runWithNewBundle(bundle -> {
        Policy changed = bundle.add(saved[0]);
        changed.setPremium(new BigDecimal("1500"));
        assertEquals(1, fire(server, changed).size());
      });
    } finally {
      server.shutdown();
    }
  }

  @Test
  void approvingOrDisablingARuleIsSeenByTheNextTrigger() throws Exception {
    Server server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "HOST"));
    try {
      String ruleId = createRule(server, "Large premium", (rule, bundle) -> {
        condition(rule, "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
        command(rule, bundle, "message", "\"Large\"");
      });
      // With deployment enabled the unapproved draft does not run, even though its condition holds
      // for LARGE.
      assertEquals(0, fire(server, LARGE).size());

      approveAndDeploy(server, ruleId);
      assertEquals(1, fire(server, LARGE).size());

      // A new draft version marked not available to run, once approved and deployed, replaces the
      // running one, and the next trigger runs nothing.
      Transaction.runWithNewBundle(bundle -> {
        RuleHead head = server.getVersionController().loadHeadByRuleId(bundle, ruleId, false);
        server.getVersionController().changeHeadVersionStatus(head, RuleStatus.TC_DRAFT).getRule().setAvailableToRun(false);
      });
      approveAndDeploy(server, ruleId);
      assertEquals(0, fire(server, LARGE).size());
    } finally {
      server.shutdown();
    }
  }

  @Test
  void triggeringFromAnActionThrowsAndTheNextTriggerRuns() throws Exception {
    Server server = Server.boot();
    try {
      createRule(server, "Every policy", (rule, bundle) -> command(rule, bundle, "message", "\"Saved\""));
      NotifyUnderwriterAction action = server.getPlugin().getNotifyUnderwriterAction();
      // The action triggers again while the first trigger is running. The executor refuses with a
      // message naming the triggering point twice, and once the action stops doing so the next
      // trigger runs normally.
      action.setUnderwriter(received -> BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(SMALL)));

      IllegalStateException e = assertThrows(IllegalStateException.class, () -> fire(server, LARGE));
      assertEquals(DisplayKey.get("BizRules.Executor.No.Reentry", "PolicySaved", "PolicySaved"), e.getMessage());

      action.setUnderwriter(received -> { });
      assertEquals(1, fire(server, LARGE).size());
    } finally {
      server.shutdown();
    }
  }

  /**
   * Creates a policy rule for the policy-saved triggering point through the version controller, as the rule pages
   * do; {@code edit} fills in its condition (always true unless set), variables and commands.
   *
   * @return the rule's id
   */
  static String createRule(Server server, String name, BiConsumer<PolicyRule, Bundle> edit) {
    // The array carries the rule ID out of the lambda.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = server.getVersionController().createNewRule(bundle, PolicyRule.TYPE);
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      // Set to true here, since a version not available to run is not fired, as the deployment
      // test shows.
      rule.setAvailableToRun(true);
      edit.accept(rule, bundle);
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  private static void condition(PolicyRule rule, String left, RuleOperator operator, String right) {
    // Relies on the new rule's condition having a first line whose operands are code fragments;
    // the casts fail otherwise.
    rule.getRuleCondition().setType(RuleConditionType.TC_ALLAND);
    RuleConditionLine line = rule.getRuleCondition().getOrderedRuleConditionLines().get(0);
    ((CodeExpressionFragment) line.getLeftOperand()).setCodeText(left);
    line.setOperator(operator);
    ((CodeExpressionFragment) line.getRightOperand()).setCodeText(right);
  }

  private static void variable(PolicyRule rule, Bundle bundle, String name, String code) {
    RuleVariable variable = rule.appendRuleVariable();
    variable.setName(name);
    variable.setExpression(code(bundle, code));
  }

  /** Appends a command of the host's action with the given parameter names and code texts. */
  static void command(PolicyRule rule, Bundle bundle, String... namesAndCode) {
    RuleCommandDefinition command = rule.appendRuleCommandDefinition();
    command.setRuleActionKey(HostRuleActionKeys.TC_NOTIFYUNDERWRITER);
    // The varargs are name and code pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < namesAndCode.length; i += 2) {
      RuleCommandParameter parameter = new RuleCommandParameter(bundle);
      parameter.setParameterName(namesAndCode[i]);
      parameter.setExpression(code(bundle, namesAndCode[i + 1]));
      command.addToRuleCommandParameters(parameter);
    }
  }

  private static CodeExpressionFragment code(Bundle bundle, String text) {
    CodeExpressionFragment fragment = new CodeExpressionFragment(bundle);
    fragment.setCodeText(text);
    return fragment;
  }

  private static void approveAndDeploy(Server server, String ruleId) {
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = server.getVersionController().loadHeadByRuleId(bundle, ruleId, false);
      // Approval and deployment share one bundle; deploy gets the head version as it stands after
      // the status change.
      server.getVersionController().changeHeadVersionStatus(head, RuleStatus.TC_APPROVED);
      server.getVersionController().deploy(bundle, head.getHeadVersion());
    });
  }

  /** Fires the policy-saved triggering point for the policy and returns what the host's action received. */
  static List<NotifyUnderwriterAction.ReceivedCommand> fire(Server server, Policy policy) {
    // Clearing first keeps commands from earlier triggers out of the result.
    server.getPlugin().getNotifyUnderwriterAction().clearReceivedCommands();
    BizRulesExecutor.getInstance().trigger(new PolicySavedTriggeringPoint(policy));
    return server.getPlugin().getNotifyUnderwriterAction().getReceivedCommands();
  }

  /** The audit line's fields up to the context, for the rule's head version fired for {@link #LARGE}. */
  private static JSONObject expectedAuditLine(Server server, String ruleId, String name) {
    BizRulesVersionControllerImpl<PolicyRule> versionController = server.getVersionController();
    RuleVersion version = versionController.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false).getHeadVersion();
    // The context is LARGE's string form, so the expectation only fits a trigger on LARGE.
    return new JSONObject()
        .put("Name", name)
        .put("Version", versionController.getLabelForExistingVersion(version, false))
        .put("RuleID", ruleId)
        .put("VersionID", version.getGlobalVersionID())
        .put("ContextDefinitionKey", "Policy")
        .put("Context", new JSONObject().put("policy", LARGE.toString()));
  }

  /** Runs the block and returns the audit lines it logged; slf4j-simple writes them to the current System.err. */
  static List<JSONObject> auditLines(Runnable block) {
    // System.err is swapped for a buffer and restored in finally, even if the block throws.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      block.run();
    } finally {
      System.setErr(err);
    }
    // Only lines from this audit logger are kept; the text after the logger's separator is parsed
    // as one JSON object.
    String logger = " BizRules.Audit.PolicySavedTrigger - ";
    return captured.toString().lines()
        .filter(line -> line.contains(logger))
        .map(line -> new JSONObject(line.substring(line.indexOf(logger) + logger.length())))
        .collect(Collectors.toList());
  }
}
