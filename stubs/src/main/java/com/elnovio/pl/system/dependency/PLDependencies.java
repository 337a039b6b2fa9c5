// Stand-in for the host platform, not module code: the registry of platform services.
package com.elnovio.pl.system.dependency;

import com.elnovio.pl.metadata.checksum.MetadataChecksumCalculator;
import com.elnovio.pl.system.batchprocessing.BatchProcessFactory;
import com.elnovio.pl.system.batchprocessing.BatchProcessFactoryImpl;
import com.elnovio.pl.system.batchprocessing.BatchProcessManager;
import com.elnovio.pl.system.integration.plugins.PluginConfig;
import com.elnovio.pl.system.query.CoreFinder;
import com.elnovio.pl.system.security.GWSecurityManager;
import com.elnovio.pl.system.workqueue.DistributedWorkerManager;
import com.elnovio.pl.web.controller.WebController;

import gw.pl.util.internal.AllDependenciesState;
import gw.pl.util.internal.DependenciesBase;

/**
 * The platform services, one instance each, keyed by class. The boot sets the services other parts
 * provide (security manager, entity source, ...); a service never set gives its default instance where
 * the platform has one (batch, work queue, checksum and web singletons, core finder, plugin config, clock,
 * common dependencies), else null.
 */
public class PLDependencies extends DependenciesBase {
  static {
    AllDependenciesState.registryDependenciesClass(PLDependencies.class);
  }

  private static final PLDependencies INSTANCE = new PLDependencies();

  protected PLDependencies() {
  }

  private static <T> T getOrCreate(Class<T> key, java.util.function.Supplier<? extends T> defaultInstance) {
    synchronized (INSTANCE) {
      T dependency = INSTANCE.<T>getDependency(key);
      if (dependency == null) {
        dependency = defaultInstance.get();
        INSTANCE.setDependency(key, dependency);
      }
      return dependency;
    }
  }

  /**
   * Drops every service set, so the next getters give fresh defaults.
   */
  public static void clear() {
    INSTANCE.clearDependencies();
  }

  public static CommonDependencies getCommonDependencies() {
    return getOrCreate(CommonDependencies.class, CommonDependencies::new);
  }

  public static void setCommonDependencies(CommonDependencies commonDependencies) {
    INSTANCE.setDependency(CommonDependencies.class, commonDependencies);
  }

  public static PluginConfig getPluginConfig() {
    return getOrCreate(PluginConfig.class, PluginConfig::new);
  }

  public static void setPluginConfig(PluginConfig pluginConfig) {
    INSTANCE.setDependency(PluginConfig.class, pluginConfig);
  }

  public static SystemClock getSystemClock() {
    return getOrCreate(SystemClock.class, SystemClock::new);
  }

  public static void setSystemClock(SystemClock systemClock) {
    INSTANCE.setDependency(SystemClock.class, systemClock);
  }

  public static GWSecurityManager getGWSecurityManager() {
    return INSTANCE.<GWSecurityManager>getDependency(GWSecurityManager.class);
  }

  public static void setGWSecurityManager(GWSecurityManager securityManager) {
    INSTANCE.setDependency(GWSecurityManager.class, securityManager);
  }

  public static CoreFinder<?> getCoreFinder() {
    return getOrCreate(CoreFinder.class, CoreFinder::new);
  }

  public static void setCoreFinder(CoreFinder<?> coreFinder) {
    INSTANCE.setDependency(CoreFinder.class, coreFinder);
  }

  public static BatchProcessManager getBatchProcessManager() {
    return getOrCreate(BatchProcessManager.class, BatchProcessManager::getInstance);
  }

  public static void setBatchProcessManager(BatchProcessManager batchProcessManager) {
    INSTANCE.setDependency(BatchProcessManager.class, batchProcessManager);
  }

  public static BatchProcessFactory getBatchProcessFactory() {
    return getOrCreate(BatchProcessFactory.class, BatchProcessFactoryImpl::getInstance);
  }

  public static void setBatchProcessFactory(BatchProcessFactory batchProcessFactory) {
    INSTANCE.setDependency(BatchProcessFactory.class, batchProcessFactory);
  }

  public static DistributedWorkerManager getDistributedWorkerManager() {
    return getOrCreate(DistributedWorkerManager.class, DistributedWorkerManager::getInstance);
  }

  public static void setDistributedWorkerManager(DistributedWorkerManager distributedWorkerManager) {
    INSTANCE.setDependency(DistributedWorkerManager.class, distributedWorkerManager);
  }

  public static MetadataChecksumCalculator getMetadataChecksumCalculator() {
    return getOrCreate(MetadataChecksumCalculator.class, MetadataChecksumCalculator::getInstance);
  }

  public static void setMetadataChecksumCalculator(MetadataChecksumCalculator metadataChecksumCalculator) {
    INSTANCE.setDependency(MetadataChecksumCalculator.class, metadataChecksumCalculator);
  }

  public static WebController getWebController() {
    return getOrCreate(WebController.class, WebController::getInstance);
  }

  public static void setWebController(WebController webController) {
    INSTANCE.setDependency(WebController.class, webController);
  }
}
