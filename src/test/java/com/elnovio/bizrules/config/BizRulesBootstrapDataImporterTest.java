/*
 * Checks that rules exported from one server come back from a rules file at the next boot. The
 * first server boots with deployment on under ID ONE, then creates, approves and deploys a policy
 * rule. It records the rule's history and tags and exports every policy rule to bytes. After
 * shutdown the bytes are written into the import folder under a temporary config root, the entity
 * store is cleared, and a second server boots with bootstrap import on under ID TWO. The importer
 * must report the import and the rule must read back identically. Both helpers read through
 * `_controller`, which each boot replaces.
 */
package com.elnovio.bizrules.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.management.BizRulesVersionControllerImpl;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.modules.file.VirtualDirectory;
import com.elnovio.pl.domain.persistence.core.impl.EntityStore;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.DeployedRuleTag;
import entity.PolicyRule;
import entity.RuleHead;
import entity.RuleVersion;

import gw.transaction.Transaction;

import hostapp.HostRuleContextDefinitionKeys;
import hostapp.HostTriggeringPointKeys;
import hostapp.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import typekey.RuleStatus;

/**
 * The bootstrap import: a rules file in the import folder of the configuration is imported when the server starts
 * on an empty store with the parameter on.
 */
class BizRulesBootstrapDataImporterTest {
  /**
   * Reassigned after each boot, because both helpers read through it and must use the controller
   * of the server that is running.
   */
  private BizRulesVersionControllerImpl<PolicyRule> _controller;

  private void change(String ruleId, Consumer<RuleHead> change) {
    // Loads the head in a new bundle, so whatever the consumer changes is committed when the
    // lambda returns and the next call sees it.
    Transaction.runWithNewBundle(bundle -> change.accept(_controller.loadHeadByRuleId(bundle, ruleId, false)));
  }

  /** The rule's versions, oldest first, and the tags of its head version. */
  private List<String> versions(String ruleId) {
    RuleHead head = _controller.loadHeadByRuleId(ReadOnlyBundle.getSharedInstance(), ruleId, false);
    List<String> versions = new ArrayList<>();
    for (RuleVersion version : _controller.getExistingHistory(head)) {
      // One entry per version: its global version ID, status code and rule name, so equal lists
      // mean an equal history.
      versions.add(version.getGlobalVersionID() + " " + version.getStatus().getCode() + " " + version.getRule().getName());
    }
    // Tag entries include the deployment ID, so any tag made under ONE must come back with ONE
    // even though the second server runs under TWO.
    for (DeployedRuleTag tag : head.getHeadVersion().getDeploymentTags()) {
      versions.add(tag.getPublicID() + " " + tag.getDeploymentId() + " " + tag.getVersionNumber());
    }
    return versions;
  }

  @Test
  void importsRulesFileAtStart(@TempDir Path configRoot) throws Exception {
    Server server = Server.boot(Map.of("BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "ONE"));
    _controller = server.getVersionController();
    // Single-slot array so the lambda can hand the new rule ID out of the transaction.
    String[] ruleId = new String[1];
    Transaction.runWithNewBundle(bundle -> {
      RuleHead head = _controller.createNewRule(bundle, PolicyRule.TYPE);
      PolicyRule rule = (PolicyRule) head.getHeadVersion().getRule();
      rule.setName("Sample");
      rule.setTriggeringPointKey(HostTriggeringPointKeys.TC_POLICYSAVED);
      rule.setRuleContextDefinitionKey(HostRuleContextDefinitionKeys.TC_POLICY);
      ruleId[0] = head.getGlobalRuleID();
    });
    // Approval and deployment run in separate transactions, so deploy loads the head only after
    // the approved status is committed.
    change(ruleId[0], head -> _controller.changeHeadVersionStatus(head, RuleStatus.TC_APPROVED));
    change(ruleId[0], head -> _controller.deploy(head.getBundle(), head.getHeadVersion()));
    // Snapshot taken on the first server before export, to compare against the imported rule.
    List<String> versions = versions(ruleId[0]);
    // Exports every policy rule and keeps the bytes in memory, since the store is cleared before
    // the second boot.
    byte[] file = _controller.getExportImportController().createExportAllRequest(PolicyRule.TYPE).startExportToFile()
        .getData().getBytes();
    server.shutdown();

    Map<String, String> parameters = Map.of(VirtualDirectory.CONFIG_ROOT_PROPERTY, configRoot.toString(),
        "BizRulesImportBootstrapRules", "true", "BizRulesDeploymentEnabled", "true", "BizRulesDeploymentId", "TWO");
    // The import folder is resolved under the temporary config root, which the second boot reads
    // through the config root property.
    File folder = new File(configRoot.toFile(), BizRulesConfigResourceKeys.BUSINESS_RULES_IMPORT_DIR.getDir().toString());
    assertTrue(folder.mkdirs());
    Files.write(new File(folder, "sample.gwrules").toPath(), file);
    // Empties the store so the second boot starts with no rules; anything found afterwards came
    // from the imported file.
    EntityStore.get().clear();
    server = Server.boot(parameters);
    _controller = server.getVersionController();
    assertTrue(BizRulesDependencies.getBizRulesBootstrapDataImporter().isImported());
    // The same global rule ID loads the imported rule, and its history and tags must match the
    // snapshot entry for entry.
    assertEquals(versions, versions(ruleId[0]));
    server.shutdown();
  }
}
