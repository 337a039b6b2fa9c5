/*
 * Fills the shared BizRulesDependencies registry in one pass. setDependencies clears the registry
 * and switches on initializing mode. It then runs each component's static init and switches the
 * mode off again in a finally block, so an exception in any init still resets it. Extending
 * BizRulesDependencies gives it access to the protected mode helpers.
 */
package com.elnovio.bizrules.system.dependency;

import com.elnovio.bizrules.compiler.BizRulesCompiler;
import com.elnovio.bizrules.compiler.BizRulesEvaluator;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandlerProvider;
import com.elnovio.bizrules.config.BizRulesBootstrapDataImporter;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.management.RulePermission;
import com.elnovio.bizrules.system.batchprocessing.BizRulesBatchProcessFactoryExtension;
import com.elnovio.bizrules.system.caching.BizRulesCacheImpl;
import com.elnovio.bizrules.system.database.callback.BizRulesUpgradeListenerRegistryExtension;
import com.elnovio.pl.system.security.PermissionKey;

import gw.bizrules.BizRulesComponentMapper;

import java.util.List;

public class BizRulesDependencySet extends BizRulesDependencies {
  public static void setDependencies(BizRulesVersionControllerInternal versionController, List<PermissionKey> rulePermissionKeys) {
    // Clearing first drops every object stored by an earlier call before the new set is built.
    BizRulesDependencies.clear();
    BizRulesDependencies.startInitializing();
    try {
      init(versionController, rulePermissionKeys);
    } finally {
      BizRulesDependencies.stopInitializing();
    }
  }

  private static void init(BizRulesVersionControllerInternal versionController, List<PermissionKey> rulePermissionKeys) {

    // The cache is set up first; each trailing comment names the dependency that the init call on
    // its line is expected to register.
    BizRulesCacheImpl.init();                                         // BizRulesCache

    BizRulesBootstrapDataImporter.init();                             // BizRulesBootstrapDataImporter
    BizRulesBatchProcessFactoryExtension.init();                      // BizRulesBatchProcessFactoryExtension
    // This only stores the upgrade listener extension; it joins the database registry later, when
    // its start method runs.
    BizRulesUpgradeListenerRegistryExtension.init();                  // BizRulesUpgradeListenerRegistryExtension

    BizRulesComponentMapper.init();                                    // BizRulesComponentMapper

    // The version controller is the one service supplied by the caller rather than built by an
    // init call, and it is set before the compiler, evaluator and validator inits run.
    BizRulesDependencySet.setBizRulesVersionController(versionController);             // BizRulesVersionControllerInternal

    FeatureVisibilityHandlerProvider.init();                      // FeatureVisibilityHandlerProvider
    BizRulesCompiler.init();                                      // BizRulesCompiler
    BizRulesEvaluator.init();                                     // BizRulesEvaluator
    BizRulesValidator.init();                                     // BizRulesValidator

    // The permission keys go to RulePermission and are not kept in the registry.
    RulePermission.initRulePermissionKeys(rulePermissionKeys);                         // RulePermission

  }
}
