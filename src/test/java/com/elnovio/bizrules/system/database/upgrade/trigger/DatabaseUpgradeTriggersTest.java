/*
 * Stages a database in the shape an older data model left it and checks that the next boot
 * upgrades the rows and then validates every rule. A first server creates two rules and an export
 * task, which yields task, version and head rows. The test then reshapes those columns in a
 * database marked one minor version below Server.BIZRULES_TRIGGERS_MINOR_VERSION, writes old-shape
 * values into the stored rows, and installs that database before a second boot with a changed
 * plugin setting. The finally block puts a fresh database back so the staged one does not reach
 * other tests.
 */
package com.elnovio.bizrules.system.database.upgrade.trigger;

import static gw.bizrules.validator.ValidateAllWorkQueueUtilTest.createRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elnovio.bizrules.management.exim.BizRulesExportImportControllerImpl;
import com.elnovio.pl.domain.persistence.core.impl.EntityRow;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;
import com.elnovio.pl.system.database.Database;
import com.elnovio.pl.system.database.DatabaseDependencies;

import entity.PolicyRule;
import entity.RuleExportImportTask;
import entity.RuleHead;
import entity.RuleVersion;

import gw.pl.persistence.core.Key;
import gw.transaction.Transaction;

import hostapp.HostRuleTypes;
import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import typekey.RuleOperator;
import typekey.RuleStatus;

/**
 * The module's two before-upgrade triggers, handed by the host to the platform's upgrade of a database an older data
 * model wrote, before the upgrade listeners validate all rules.
 */
class DatabaseUpgradeTriggersTest {

  @Test
  void upgradingAnOlderDatabaseRunsBothTriggersAndThenValidatesAllRules() throws Exception {
    Server first = Server.boot();
    // Rule IDs are kept for the validity checks after the upgrade; only the premium rule is
    // approved here.
    String premium = createRule(first, "Large premium", "policy.Premium", RuleOperator.TC_GREATERTHAN, "1000");
    String state = createRule(first, "Californian", "policy.State", RuleOperator.TC_EQUALS, "\"CA\"");
    Transaction.runWithNewBundle(bundle -> first.getVersionController().changeHeadVersionStatus(
        first.getVersionController().loadHeadByRuleId(bundle, premium, false), RuleStatus.TC_APPROVED));
    // The export task provides the RuleExportImportTask row whose RuleType the upgrade must
    // restore.
    Key task = ((BizRulesExportImportControllerImpl) first.getVersionController().getExportImportController())
        .createExportAllRequest(PolicyRule.TYPE).startExportToFile().getID();
    first.shutdown();

    // the data as the older data model left it: tasks had a rule version type, versions and heads a subtype column
    Database older = new Database(false, Server.BIZRULES_TRIGGERS_MINOR_VERSION - 1);
    older.dropColumn("RuleExportImportTask", "RuleType");
    older.createColumn("RuleExportImportTask", "ruleversiontype");
    older.createColumn("RuleVersion", "Subtype");
    older.createColumn("RuleHead", "Subtype");
    Map<String, Object> olderTask = new HashMap<>();
    olderTask.put("RuleType", null);
    olderTask.put("ruleversiontype", 1);
    // The task row gets a null RuleType and the value 1 in the old ruleversiontype column.
    EntityStore.get().update(task, olderTask);
    List<EntityRow> versionsAndHeads = new ArrayList<>(EntityStore.get().getRows(RuleVersion.TYPE.get()));
    versionsAndHeads.addAll(EntityStore.get().getRows(RuleHead.TYPE.get()));
    // Every version and head row gets the value 1 in the old Subtype column.
    versionsAndHeads.forEach(row -> EntityStore.get().update(row.getKey(), Map.of("Subtype", 1)));
    DatabaseDependencies.setDatabase(older);

    // the application's next version, which hides the policy's state from rules
    Server server = Server.boot(Map.of(PolicyRulesPlugin.HIDDEN_POLICY_PROPERTIES, "State"));
    try {
      RuleExportImportTask upgradedTask = (RuleExportImportTask) ReadOnlyBundle.getSharedInstance().loadBean(task);
      assertEquals(HostRuleTypes.TC_POLICYRULE, upgradedTask.getRuleType());
      // The old columns are emptied by the upgrade, and the minor version reads null afterwards.
      assertNull(EntityStore.get().getRow(task).getValue("ruleversiontype"));
      versionsAndHeads.forEach(row -> assertNull(EntityStore.get().getRow(row.getKey()).getValue("Subtype")));
      assertNull(older.getDataModelMinorVersion());
      // The premium rule stays valid; the rule on the policy's state becomes invalid now that
      // State is hidden.
      assertEquals(List.of(true, false), List.of(valid(server, premium), valid(server, state)));
    } finally {
      server.shutdown();
      // A fresh database replaces the staged one even when an assertion fails.
      DatabaseDependencies.setDatabase(new Database(true));
    }
  }

  private static Boolean valid(Server server, String ruleId) {
    return server.getVersionController().loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false)
        .getHeadVersion().getRule().isValid();
  }
}
