/*
 * Contributes ValidateAllOnUpgrade as a database upgrade listener for the business-rules module.
 * init only stores a new instance in BizRulesDependencies. start registers it with the registry
 * from DatabaseDependencies, and stop unregisters it, so the registry can reach addListeners only
 * while it is registered.
 */
package com.elnovio.bizrules.system.database.callback;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.validator.ValidateAllOnUpgrade;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.database.upgrade.callback.UpgradeListener;
import com.elnovio.pl.system.database.upgrade.callback.UpgradeListenerRegistry;
import com.elnovio.pl.system.dependency.Startable;

public class BizRulesUpgradeListenerRegistryExtension implements UpgradeListenerRegistry, Startable
{
  public static void init()
  {
    // Nothing is registered here; BizRulesInitTab later passes this stored instance to
    // startModuleDependency when it enters quiesce.
    BizRulesDependencies.setUpgradeListenerRegistryExtension(new BizRulesUpgradeListenerRegistryExtension());
  }

  public void start()
    throws Exception
  {
    DatabaseDependencies.getUpgradeListenerRegistry().registerExtension(this);
  }

  public void stop()
      throws Exception
  {
    DatabaseDependencies.getUpgradeListenerRegistry().unregisterExtension(this);
  }

  public void addListeners(ImmutableList.Builder<UpgradeListener> listenersBuilder) {
    listenersBuilder.add(ValidateAllOnUpgrade.getInstance());
  }
}
