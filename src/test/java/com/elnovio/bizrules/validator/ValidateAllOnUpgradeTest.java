/*
 * Creates two rules on a first boot, then boots again with the policy's State hidden, which
 * registers ValidateAllOnUpgrade and validates every rule during start, leaving the State rule
 * invalid. It then calls the registry's rolling-upgrade and backout callbacks in turn. After each
 * step it reads the single BizRulesValidatorStatus row: its configuration fingerprint and the
 * process ID of the validation run, plus the writer status counts.
 */
package com.elnovio.bizrules.validator;

import static gw.bizrules.validator.ValidateAllWorkQueueUtilTest.createRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.database.upgrade.callback.UpgradeListenerRegistryExtensions;
import com.elnovio.pl.system.database.upgrade.rolling.LocalConfigurationProvider;

import entity.BizRulesValidatorStatus;

import gw.api.database.Queries;
import gw.api.webservice.maintenanceTools.ProcessStatus;

import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import typekey.RuleOperator;

/**
 * The upgrade listener the module registers: an upgrade step records the change, the next start validates all rules,
 * a backout validates them at once.
 */
class ValidateAllOnUpgradeTest {

  @Test
  void upgradeStepsRecordTheChangeAndTheStartOrABackoutValidatesAllRules() throws Exception {
    UpgradeListenerRegistryExtensions registry = DatabaseDependencies.getUpgradeListenerRegistry();
    Server server = Server.boot();
    String premium = createRule(server, "Large premium", "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
    String state = createRule(server, "Californian", "policy.State", RuleOperator.TC_EQUALS, "\"CA\"");
    server.shutdown();
    // No listener is registered after the first installation has shut down.
    assertEquals(List.of(), registry.getListeners());

    // the application's next version hides the policy's state from rules; its boot runs the full upgrade step
    server = Server.boot(Map.of(PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "State"));
    try {
      assertEquals(List.of(ValidateAllOnUpgrade.getInstance()), registry.getListeners());
      // Premium is still visible, so that rule stays valid; State is hidden, so the rule reading
      // it fails validation.
      assertEquals(List.of(true, false), List.of(valid(server, premium), valid(server, state)));
      // The start run's ID is kept so the backout's run can be shown to be a new one.
      Long startRun = statusRow().getValidatePID();
      assertEquals(fingerprint(), statusRow().getConfigFP());
      // Two operations, one per rule.
      assertEquals(2, ValidateAllOnUpgrade.getWriterStatus().getOpsCompleted());

      registry.rollingUpgradeDatabaseWorkDone();
      assertEquals(fingerprint(), statusRow().getConfigFP());
      // After the rolling upgrade is done, the fingerprint stays and no validation run is
      // recorded.
      assertNull(statusRow().getValidatePID());

      registry.backoutDatabaseWorkDone();
      assertNotEquals(startRun, statusRow().getValidatePID());
      ProcessStatus backoutRun = ValidateAllOnUpgrade.getWriterStatus();
      assertTrue(backoutRun.isComplete());
      assertEquals(2, backoutRun.getOpsCompleted());
    } finally {
      server.shutdown();
    }
  }

  /**
   * Reads the validity flag of the rule's head version through the shared read-only bundle.
   */
  private static Boolean valid(Server server, String ruleId) {
    return server.getVersionController().loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false)
        .getHeadVersion().getRule().isValid();
  }

  private static String fingerprint() {
    return LocalConfigurationProvider.getLocalConfigurationProvider().getConfigurationFingerprint();
  }

  /** The one status row. */
  private static BizRulesValidatorStatus statusRow() {
    // A second row, or none, fails the assertion instead of one being picked.
    List<BizRulesValidatorStatus> rows = new ArrayList<>();
    Queries.createQuery(BizRulesValidatorStatus.TYPE.get()).select().forEach(rows::add);
    assertEquals(1, rows.size());
    return rows.get(0);
  }
}
