// Stand-in for the host platform, not module code: the registry of server services.
package com.elnovio.pl.system.dependency;

import com.elnovio.pl.system.server.config.manager.SystemConfiguration;
import com.elnovio.pl.system.server.config.manager.SystemConfigurationImpl;
import com.elnovio.pl.system.transaction.TransactionManager;

import gw.pl.util.internal.AllDependenciesState;
import gw.pl.util.internal.DependenciesBase;

/**
 * The server services, one instance each, keyed by class: the system configuration (a
 * {@link SystemConfigurationImpl} unless the boot sets another) and the transaction manager; each is created
 * on first use unless set.
 */
public class ServerDependencies extends DependenciesBase {
  static {
    AllDependenciesState.registryDependenciesClass(ServerDependencies.class);
  }

  private static final ServerDependencies INSTANCE = new ServerDependencies();

  protected ServerDependencies() {
  }

  public static void clear() {
    INSTANCE.clearDependencies();
  }

  public static SystemConfiguration getSystemConfiguration() {
    synchronized (INSTANCE) {
      SystemConfiguration configuration = INSTANCE.<SystemConfiguration>getDependency(SystemConfiguration.class);
      if (configuration == null) {
        configuration = new SystemConfigurationImpl();
        INSTANCE.setDependency(SystemConfiguration.class, configuration);
      }
      return configuration;
    }
  }

  public static void setSystemConfiguration(SystemConfiguration systemConfiguration) {
    INSTANCE.setDependency(SystemConfiguration.class, systemConfiguration);
  }

  public static TransactionManager getTransactionManager() {
    synchronized (INSTANCE) {
      TransactionManager manager = INSTANCE.<TransactionManager>getDependency(TransactionManager.class);
      if (manager == null) {
        manager = new TransactionManager();
        INSTANCE.setDependency(TransactionManager.class, manager);
      }
      return manager;
    }
  }

  public static void setTransactionManager(TransactionManager transactionManager) {
    INSTANCE.setDependency(TransactionManager.class, transactionManager);
  }
}
