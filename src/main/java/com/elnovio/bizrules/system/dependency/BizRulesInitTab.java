/*
 * Module lifecycle hooks for business rules. On entering quiesce they start the batch process and
 * upgrade listener extensions. On entering no-daemons they start the cache, component mapper,
 * version controller, visibility provider, compiler, evaluator, validator, ValidateAllOnUpgrade
 * and the bootstrap importer. Each leave hook stops the same objects in reverse order. Every hook
 * does nothing unless the BizRulesEnabled parameter is true, and the enter hooks throw
 * GWLifecycleException when IBizRulesPlugin is disabled. The objects come from
 * BizRulesDependencies, so BizRulesDependencySet must have filled it beforehand.
 */
package com.elnovio.bizrules.system.dependency;

import com.elnovio.bizrules.system.server.config.manager.BizRulesParameterKeyProviderExtension;
import com.elnovio.bizrules.validator.ValidateAllOnUpgrade;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.server.AbstractModuleInitTab;
import com.elnovio.pl.system.server.InitTab;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IBizRulesPlugin;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.pl.exception.GWLifecycleException;
import gw.util.concurrent.LockingLazyVar;

import java.util.Objects;

public class BizRulesInitTab extends AbstractModuleInitTab {

  /**
   * A lazily built singleton: the locking lazy variable creates the instance on the first get and
   * guards that first creation against concurrent callers.
   */
  protected static LockingLazyVar<BizRulesInitTab> _instance = new LockingLazyVar<BizRulesInitTab>() {
    protected BizRulesInitTab init() {
      return new BizRulesInitTab();
    }
  };

  /**
   * True only after getInstance has created the instance; calling this does not create it.
   */
  public static boolean isInitialized() {
    return _instance.isLoaded();
  }

  public static BizRulesInitTab getInstance() {
    return _instance.get();
  }

  public BizRulesInitTab () {}

  @Override
  public void moduleInitializeLoggerCategories() {
    BizRulesLoggerCategory.load();
  }

  @Override
  public void moduleInitializeConfigParameters() {
    BizRulesParameterKeyProviderExtension.load();
  }

  @Override
  public void moduleEnterQuiesce(InitTab.DependencyHelper dependencyMgr) throws Exception{
    if (isBizRulesEnabled()) {
      verifyBizRulesPluginIsEnabled();
      // These two are started before the services of the no-daemons phase; moduleLeaveQuiesce
      // stops them back to front.
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBatchProcessFactoryExtension());
      dependencyMgr.startModuleDependency(BizRulesDependencies.getUpgradeListenerRegistryExtension());
    }

  }

  @Override
  public void moduleLeaveQuiesce(InitTab.DependencyHelper dependencyMgr) throws Exception{

    if (isBizRulesEnabled()) {
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getUpgradeListenerRegistryExtension());
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBatchProcessFactoryExtension());
    }

  }

  @Override
  public void moduleEnterNoDaemons(InitTab.DependencyHelper dependencyMgr) throws Exception{

    if (isBizRulesEnabled()) {
      verifyBizRulesPluginIsEnabled();

      // Start order is fixed by the trailing comments; moduleLeaveNoDaemons stops exactly this
      // list from the last entry to the first.
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesCache());                               // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesComponentMapper());                      // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesVersionController());                   // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getFeatureVisibilityHandlerProvider());            // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesCompiler());                            // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesEvaluator());                           // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesValidator());                           // DO NOT CHANGE THE ORDERING
      // Unlike its neighbours, this listener is taken from its own getInstance rather than the
      // registry; the same call supplies the upgrade listener in
      // BizRulesUpgradeListenerRegistryExtension.addListeners.
      dependencyMgr.startModuleDependency(ValidateAllOnUpgrade.getInstance());                                    // DO NOT CHANGE THE ORDERING
      dependencyMgr.startModuleDependency(BizRulesDependencies.getBizRulesBootstrapDataImporter());               // DO NOT CHANGE THE ORDERING
    }

  }

  @Override
  public void moduleLeaveNoDaemons(InitTab.DependencyHelper dependencyMgr) throws Exception{
    // The leave hooks check only the parameter and not the plugin, so they still stop everything
    // if the plugin setting changed after start.
    if (isBizRulesEnabled()) {
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesBootstrapDataImporter());                // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(ValidateAllOnUpgrade.getInstance());                                     // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesValidator());                            // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesEvaluator());                            // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesCompiler());                             // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getFeatureVisibilityHandlerProvider());             // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesVersionController());                    // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesComponentMapper());                      // DO NOT CHANGE THE ORDERING
      dependencyMgr.stopModuleDependency(BizRulesDependencies.getBizRulesCache());                                // DO NOT CHANGE THE ORDERING
    }
  }


  private boolean isBizRulesEnabled(){
    // The value is cast to Boolean, and Objects.equals counts null as disabled, so an unset
    // parameter turns the module off rather than throwing.
    Boolean bizRulesEnabled = (Boolean)BizRulesConfigParameters.BizRulesEnabled.getValue();
    return Objects.equals(bizRulesEnabled, Boolean.TRUE);
  }

  private void verifyBizRulesPluginIsEnabled() throws GWLifecycleException {
    // The check goes through the platform plugin config; the error text comes from the
    // BizRules.Startup.DisabledPlugin display key.
    if(!PLDependencies.getPluginConfig().isPluginEnabled(IBizRulesPlugin.class)){
      throw new GWLifecycleException(DisplayKey.get("BizRules.Startup.DisabledPlugin"));
    }
  }
}
