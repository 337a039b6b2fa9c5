/*
 * Runs the validate-all work queue through ValidateAllWorkQueueUtil against servers booted
 * in-process, then checks each rule's validity and the run's status. The first test exports two
 * deployed rules from one installation and imports them into a second installation whose plugin
 * hides the policy's State. After a run there, the premium rule turns valid and the State rule
 * turns invalid. The second test hooks a store listener that fires during the run to capture the
 * pending count and the refused second start, then forces a failed run through a testing flag.
 * Each server is shut down in a finally block.
 */
package gw.bizrules.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerImpl;
import com.elnovio.bizrules.validator.BizRulesValidatorWorkQueue;
import com.elnovio.bizrules.validator.ValidateAllOnUpgrade;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.exception.AlreadyRunningException;

import entity.CodeExpressionFragment;
import entity.PolicyRule;
import entity.RuleConditionLine;
import entity.RuleHead;
import entity.RuleValidationInfo;
import entity.RuleVersion;

import gw.api.database.Queries;
import gw.api.locale.DisplayKey;
import gw.api.webservice.maintenanceTools.ProcessStatus;
import gw.transaction.Transaction;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import typekey.RuleConditionType;
import typekey.RuleOperator;
import typekey.RuleStatus;

/**
 * Validating all rules through the validator work queue, as the validation page starts it: one item per rule of the
 * head versions, the pending imports and the deployed versions; the status; the refused second start and a failed
 * run.
 */
public class ValidateAllWorkQueueUtilTest {

  /** The store outlives a shutdown: each test starts without the rules of the other. */
  @BeforeEach
  void startWithAnEmptyStore() {
    EntityStore.get().clear();
  }

  @Test
  void revalidatesTheRulesOfHeadDeployedAndImportingVersions() throws Exception {
    // The first installation only produces the export file, so its rules are deployed to appear in
    // an export-all of policy rules.
    Server first = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "ONE"));
    byte[] file;
    try {
      deploy(first, createRule(first, "Large premium", "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000"));
      deploy(first, createRule(first, "Californian", "policy.State", RuleOperator.TC_EQUALS, "\"CA\""));
      // The bytes are taken before shutdown; after the store is cleared below they are the only
      // thing carried into the second installation.
      file = exim(first).createExportAllRequest(PolicyRule.TYPE).startExportToFile().getData().getBytes();
    } finally {
      first.shutdown();
    }
    // Without this clear, the second server would still see the first server's rules, because the
    // store survives the shutdown.
    EntityStore.get().clear();
    // another installation, whose application hides the policy's state from rules
    Server server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "TWO",
        PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "State"));
    try {
      String small = createRule(server, "Small premium", "policy.Premium", RuleOperator.TC_LESSTHAN, "1000");
      deploy(server, small);
      // Putting the head back to draft after deploying leaves the small rule with a draft head
      // next to its deployed version, so the run covers both kinds.
      Transaction.runWithNewBundle(bundle -> server.getVersionController().changeHeadVersionStatus(
          server.getVersionController().loadHeadByRuleId(bundle, small, false), RuleStatus.TC_DRAFT));
      // The imported rules start with a null validity, as the next assertion shows, until the
      // queue validates them.
      exim(server).startRulesImportFromStream("rules.gwrules", new ByteArrayInputStream(file));
      // The small rule already reads true from its deploy, while the two imported rules have not
      // been validated yet.
      assertEquals(List.of("Small premium true", "Large premium null", "Californian null"), validity());

      ValidateAllWorkQueueUtil.startValidationProcess();

      // The State comparison is invalid here only because this installation hides State through
      // HIDDEN_POLICY_PROPERTIES; the same rule came from an installation where it deployed.
      assertEquals(List.of("Small premium true", "Large premium true", "Californian false"), validity());
      // Four operations cover the validated versions of the three rules: the small rule's head and
      // deployed versions and the two importing ones.
      assertEquals(4, ValidateAllOnUpgrade.getWriterStatus().getOpsCompleted());
      assertFalse(ValidateAllWorkQueueUtil.isWorkPending());
      assertEquals(0, ValidateAllWorkQueueUtil.getCountWorkItemsPending());
      assertFalse(ValidateAllWorkQueueUtil.didLastRunFail());
      assertNull(ValidateAllWorkQueueUtil.getLastRunFailureReason());
      // The status text is built from the same display key over a query of every rule version, so
      // only the key's formatting with these arguments is compared.
      assertEquals(DisplayKey.get("BizRules.ValidateAll.Count", 7, 2),
          ValidateAllWorkQueueUtil.getValidationStatusDisplay(Queries.createQuery(RuleVersion.TYPE.get())));
    } finally {
      server.shutdown();
    }
  }

  @Test
  void refusesAStartWhileOneRunsAndReportsAFailedRun() throws Exception {
    // Default boot: the rules below stay undeployed drafts, so the run has one item per rule, two
    // in all.
    Server server = Server.boot();
    try {
      createRule(server, "Large premium", "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
      createRule(server, "Californian", "policy.State", RuleOperator.TC_EQUALS, "\"CA\"");
      List<Object> seenWhileRunning = new ArrayList<>();
      // when the first item's validity is written, the run is still going
      EntityStore.get().addListener((keys, types) -> {
        // The isEmpty check records only the first write of a RuleValidationInfo. The
        // pending-count check skips writes made outside a run.
        if (seenWhileRunning.isEmpty() && types.contains(RuleValidationInfo.TYPE.get())
            && ValidateAllWorkQueueUtil.getCountWorkItemsPending() > 0) {
          seenWhileRunning.add(ValidateAllWorkQueueUtil.isWorkPending());
          seenWhileRunning.add(ValidateAllWorkQueueUtil.getCountWorkItemsPending());
          // assertThrows returns the exception, so the refusal is recorded along with the two
          // status values.
          seenWhileRunning.add(assertThrows(AlreadyRunningException.class, ValidateAllWorkQueueUtil::startValidationProcess));
          // a backout in the meantime records the change and starts no second run
          DatabaseDependencies.getUpgradeListenerRegistry().backoutDatabaseWorkDone();
        }
      });

      ValidateAllWorkQueueUtil.startValidationProcess();

      assertEquals(true, seenWhileRunning.get(0));
      // Both items still count as pending when the first validity is written, so an item is not
      // counted as done until after its write.
      assertEquals(2, seenWhileRunning.get(1));
      ProcessStatus run = ValidateAllOnUpgrade.getWriterStatus();
      assertTrue(run.isComplete());
      // Only the two items of the first run are completed: the refused start and the backout added
      // none.
      assertEquals(2, run.getOpsCompleted());
      assertFalse(ValidateAllWorkQueueUtil.isWorkPending());
      assertFalse(ValidateAllWorkQueueUtil.didLastRunFail());

      // The flag is static, so it reaches the queue without any handle to it; the next start then
      // fails with the reason checked below.
      BizRulesValidatorWorkQueue.FAIL_NEXT_RUN_FOR_TESTING = true;
      ValidateAllWorkQueueUtil.startValidationProcess();

      assertTrue(ValidateAllWorkQueueUtil.didLastRunFail());
      assertEquals("Fail for testing", ValidateAllWorkQueueUtil.getLastRunFailureReason());
    } finally {
      server.shutdown();
    }
  }

  /** Creates a policy rule with one condition line through the version controller, as the rule pages do. */
  public static String createRule(Server server, String name, String left, RuleOperator operator, String right) {
    // A one-element array carries the ID out of the lambda, which can only capture effectively
    // final locals.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = server.getVersionController().createNewRule(bundle, PolicyRule.TYPE);
      // The cast holds because the head was created for PolicyRule.TYPE.
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName(name);
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      rule.getRuleCondition().setType(RuleConditionType.TC_ALLAND);
      // get(0) relies on a new rule coming with one condition line whose operands are code
      // fragments, as the casts below assume.
      RuleConditionLine line = rule.getRuleCondition().getOrderedRuleConditionLines().get(0);
      ((CodeExpressionFragment) line.getLeftOperand()).setCodeText(left);
      line.setOperator(operator);
      ((CodeExpressionFragment) line.getRightOperand()).setCodeText(right);
      ruleId[0] = head.getGlobalRuleID();
    });
    return ruleId[0];
  }

  /**
   * Approval and deployment happen in one bundle: deploy takes the version that
   * changeHeadVersionStatus returns.
   */
  private static void deploy(Server server, String ruleId) {
    BizRulesVersionControllerImpl<PolicyRule> controller = server.getVersionController();
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = controller.loadHeadByRuleId(bundle, ruleId, false);
      controller.deploy(bundle, controller.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED));
    });
  }

  private static BizRulesExportImportControllerImpl exim(Server server) {
    // The cast exposes the import and export methods that the tests call on the implementation.
    return (BizRulesExportImportControllerImpl) server.getVersionController().getExportImportController();
  }

  /** Each rule's name and validity, once per rule, in the order of its first version. */
  private static List<String> validity() {
    List<String> validity = new ArrayList<>();
    // A rule with several versions yields the same line more than once; the contains check keeps
    // its first place. For example, the small rule's draft head and deployed version give one
    // line.
    for (RuleVersion version : Queries.createQuery(RuleVersion.TYPE.get()).select()) {
      // isValid can be null for a rule not yet validated, and string concatenation then prints
      // "null".
      String line = version.getRule().getName() + " " + version.getRule().isValid();
      if (!validity.contains(line)) {
        validity.add(line);
      }
    }
    return validity;
  }
}
