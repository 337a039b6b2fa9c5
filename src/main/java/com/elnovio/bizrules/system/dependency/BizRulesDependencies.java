/*
 * Process-wide registry of the business-rules services, with each service's class as its key.
 * Every static getter and setter delegates to the single INSTANCE through getDependency and
 * setDependency from DependenciesBase. The setters are called by the init methods that
 * BizRulesDependencySet runs between startInitializing and stopInitializing. BizRulesInitTab then
 * reads the getters to start and stop each service, and clear empties the registry before a new
 * set is installed.
 */
package com.elnovio.bizrules.system.dependency;

import com.elnovio.bizrules.compiler.BizRulesCompiler;
import com.elnovio.bizrules.compiler.BizRulesEvaluator;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandlerProvider;
import com.elnovio.bizrules.config.BizRulesBootstrapDataImporter;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.system.batchprocessing.BizRulesBatchProcessFactoryExtension;
import com.elnovio.bizrules.system.caching.BizRulesCache;
import com.elnovio.bizrules.system.database.callback.BizRulesUpgradeListenerRegistryExtension;

import gw.bizrules.BizRulesComponentMapper;
import gw.pl.util.internal.AllDependenciesState;
import gw.pl.util.internal.DependenciesBase;

public class BizRulesDependencies extends DependenciesBase
{
  /**
   * Runs when the class is first loaded and registers it with AllDependenciesState; static
   * initialisers run in textual order, so this happens before INSTANCE is built.
   */
  static
  {
    AllDependenciesState.registryDependenciesClass(BizRulesDependencies.class);
  }
  
  /**
   * The one holder of every dependency; all static accessors here and in the subclass
   * BizRulesDependencySet go through it.
   */
  private static final BizRulesDependencies INSTANCE = new BizRulesDependencies();
  
  /**
   * Protected, so only this package and subclasses can switch initializing mode;
   * BizRulesDependencySet calls this pair around its init sequence.
   */
  protected static void startInitializing(){INSTANCE.setInitializing(true);}

  protected static void stopInitializing(){INSTANCE.setInitializing(false);}
  
  /**
   * BizRulesDependencySet.setDependencies calls this first, so each run starts from an empty
   * registry.
   */
  public static void clear(){INSTANCE.clearDependencies();}
  
  /**
   * The explicit type argument fixes what getDependency returns; on every getter it matches the
   * class used as the key.
   */
  public static BizRulesEvaluator getBizRulesEvaluator(){return INSTANCE.<BizRulesEvaluator>getDependency(BizRulesEvaluator.class);}

  public static BizRulesValidator getBizRulesValidator(){return INSTANCE.<BizRulesValidator>getDependency(BizRulesValidator.class);}

  public static BizRulesComponentMapper getBizRulesComponentMapper(){return INSTANCE.<BizRulesComponentMapper>getDependency(BizRulesComponentMapper.class);}
  
  public static void setBizRulesEvaluator(BizRulesEvaluator bizRulesEvaluator){INSTANCE.setDependency(BizRulesEvaluator.class, bizRulesEvaluator);}

  public static void setBizRulesValidator(BizRulesValidator bizRulesValidator){INSTANCE.setDependency(BizRulesValidator.class, bizRulesValidator);}

  public static void setBizRulesComponentMapper(BizRulesComponentMapper componentMapper) {INSTANCE.setDependency(BizRulesComponentMapper.class, componentMapper);}
  
  /**
   * The batch process and upgrade listener extensions are started when the module enters quiesce,
   * not with the services started on entering no-daemons.
   */
  public static BizRulesBatchProcessFactoryExtension getBatchProcessFactoryExtension(){return INSTANCE.<BizRulesBatchProcessFactoryExtension>getDependency(BizRulesBatchProcessFactoryExtension.class);}

  public static void setBatchProcessFactoryExtension(BizRulesBatchProcessFactoryExtension batchProcessFactoryExtension){INSTANCE.setDependency(BizRulesBatchProcessFactoryExtension.class, batchProcessFactoryExtension);}
  
  /**
   * Stored under the internal controller class; the caller of setDependencies supplies it instead
   * of an init method, and AddRuleTypeToRuleExportImportTaskTrigger reads it during upgrade.
   */
  public static BizRulesVersionControllerInternal getBizRulesVersionController(){return INSTANCE.<BizRulesVersionControllerInternal>getDependency(BizRulesVersionControllerInternal.class);}

  public static void setBizRulesVersionController(BizRulesVersionControllerInternal versionController){INSTANCE.setDependency(BizRulesVersionControllerInternal.class, versionController);}

  public static BizRulesCompiler getBizRulesCompiler() {return INSTANCE.<BizRulesCompiler>getDependency(BizRulesCompiler.class);}

  public static void setBizRulesCompiler(BizRulesCompiler bizRulesCompiler) {INSTANCE.setDependency(BizRulesCompiler.class, bizRulesCompiler);}


  public static FeatureVisibilityHandlerProvider getFeatureVisibilityHandlerProvider() {return INSTANCE.<FeatureVisibilityHandlerProvider>getDependency(FeatureVisibilityHandlerProvider.class);}

  /**
   * The setter's name differs from getFeatureVisibilityHandlerProvider, but both use the
   * FeatureVisibilityHandlerProvider key, so they refer to the same entry.
   */
  public static void setFeatureVisibilityProvider(FeatureVisibilityHandlerProvider featureVisibilityHandlerProvider){INSTANCE.setDependency(FeatureVisibilityHandlerProvider.class, featureVisibilityHandlerProvider);}

  public static BizRulesUpgradeListenerRegistryExtension getUpgradeListenerRegistryExtension(){return INSTANCE.<BizRulesUpgradeListenerRegistryExtension>getDependency(BizRulesUpgradeListenerRegistryExtension.class);}

  public static void setUpgradeListenerRegistryExtension(BizRulesUpgradeListenerRegistryExtension upgradeListenerRegistryExtension){INSTANCE.setDependency(BizRulesUpgradeListenerRegistryExtension.class, upgradeListenerRegistryExtension);}

  public static BizRulesBootstrapDataImporter getBizRulesBootstrapDataImporter(){return INSTANCE.<BizRulesBootstrapDataImporter>getDependency(BizRulesBootstrapDataImporter.class);}

  public static void setBizRulesBootstrapDataImporter(BizRulesBootstrapDataImporter dataImporter){INSTANCE.setDependency(BizRulesBootstrapDataImporter.class, dataImporter);}

  /**
   * The key is BizRulesCache.class, so whatever object BizRulesCacheImpl.init passes in is stored
   * and found under that class.
   */
  public static void setBizRulesCache(BizRulesCache bizRulesCache) {INSTANCE.setDependency(BizRulesCache.class, bizRulesCache);}
    
  public static BizRulesCache getBizRulesCache() {return INSTANCE.<BizRulesCache>getDependency(BizRulesCache.class); }
}
