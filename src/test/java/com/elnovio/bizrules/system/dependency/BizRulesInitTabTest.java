/*
 * Boots the host server and checks the services it reports as running, in order. It also checks
 * that a disabled module starts nothing and leaves a no-op executor, and that a disabled plugin
 * makes the module's quiesce step throw. The third test sets a system property and registers a
 * plugin globally, so its finally block undoes both to keep them from reaching other tests.
 */
package com.elnovio.bizrules.system.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.bizrules.validator.ValidateAllOnUpgrade;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.server.InitTab;

import gw.api.locale.DisplayKey;
import gw.api.webservice.maintenanceTools.ProcessStatus;
import gw.bizrules.BizRulesExecutor;
import gw.bizrules.IBizRulesPlugin;
import gw.pl.exception.GWLifecycleException;

import hostapp.PolicyRulesPlugin;
import hostapp.Server;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The module's start inside the host stand-in: its services in order, and the two ways it does not start.
 */
class BizRulesInitTabTest {

  @Test
  void bootStartsEveryServiceInOrderAndValidatesNoRules() throws Exception {
    Server server = Server.boot();
    try {
      // Compared by position, so any change in the start order fails this assertion.
      assertEquals(List.of(
          BizRulesDependencies.getBatchProcessFactoryExtension(),
          BizRulesDependencies.getUpgradeListenerRegistryExtension(),
          BizRulesDependencies.getBizRulesCache(),
          BizRulesDependencies.getBizRulesComponentMapper(),
          BizRulesDependencies.getBizRulesVersionController(),
          BizRulesDependencies.getFeatureVisibilityHandlerProvider(),
          BizRulesDependencies.getBizRulesCompiler(),
          BizRulesDependencies.getBizRulesEvaluator(),
          BizRulesDependencies.getBizRulesValidator(),
          ValidateAllOnUpgrade.getInstance(),
          BizRulesDependencies.getBizRulesBootstrapDataImporter()), server.getRunningServices());
      assertEquals(server.getVersionController(), BizRulesDependencies.getBizRulesVersionController());
      // A fresh boot has no rules, so the upgrade validation completes with zero operations.
      ProcessStatus validation = ValidateAllOnUpgrade.getWriterStatus();
      assertTrue(validation.isComplete());
      assertEquals(0, validation.getOpsCompleted());
    } finally {
      server.shutdown();
    }
    // the shutdown stops every service it started, the upgrade validation too
    assertEquals(List.of(), server.getRunningServices());
  }

  @Test
  void disabledModuleStartsNothingAndItsExecutorDoesNothing() throws Exception {
    Server server = Server.boot(Map.of("BizRulesEnabled", "false"));
    try {
      assertTrue(server.getRunningServices().isEmpty());
      // The executor singleton is checked by its class name to be the no-op one.
      assertEquals("NOOPBizRulesExecutor", BizRulesExecutor.getInstance().getClass().getSimpleName());
    } finally {
      server.shutdown();
    }
  }

  @Test
  void disabledPluginStopsTheStart() throws Exception {
    // One full boot and shutdown comes first; then the plugin is registered with false and the
    // property enables the module.
    Server.boot().shutdown();
    PLDependencies.getPluginConfig().registerPlugin(IBizRulesPlugin.class, new PolicyRulesPlugin(), false);
    System.setProperty("BizRulesEnabled", "true");
    try {
      GWLifecycleException e = assertThrows(GWLifecycleException.class,
          () -> BizRulesInitTab.getInstance().moduleEnterQuiesce(new InitTab.DependencyHelper()));
      assertEquals(DisplayKey.get("BizRules.Startup.DisabledPlugin"), e.getMessage());
    } finally {
      System.clearProperty("BizRulesEnabled");
      PLDependencies.getPluginConfig().unregisterPlugins(IBizRulesPlugin.class);
    }
  }
}
