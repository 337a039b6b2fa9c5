/*
 * Registers the BizRules configuration parameters with the server's system configuration. load()
 * fetches the configured system configuration, casts it to SystemConfigurationImpl and registers
 * the one shared instance. That instance's iterator yields every value of
 * BizRulesConfigParameters.getAllKeys(), and the private constructor keeps INSTANCE as the only
 * object.
 */
package com.elnovio.bizrules.system.server.config.manager;

import com.elnovio.pl.system.dependency.ServerDependencies;
import com.elnovio.pl.system.server.config.manager.ParameterKeyProvider;
import com.elnovio.pl.system.server.config.manager.SystemConfigurationImpl;

import gw.api.system.ParameterKey;
import gw.bizrules.system.BizRulesConfigParameters;

import java.util.Iterator;

public class BizRulesParameterKeyProviderExtension implements ParameterKeyProvider {
  private final static BizRulesParameterKeyProviderExtension INSTANCE = new BizRulesParameterKeyProviderExtension();

  public static void load() {
    SystemConfigurationImpl systemConfiguration = getSystemConfiguration();
    systemConfiguration.registerExtension(INSTANCE);
  }

  private static SystemConfigurationImpl getSystemConfiguration() {
    // A system configuration of any other class makes this cast throw ClassCastException.
    return (SystemConfigurationImpl) ServerDependencies.getSystemConfiguration();
  }

  private BizRulesParameterKeyProviderExtension() {
  }

  @Override
  public Iterator<ParameterKey> iterator() {
    return BizRulesConfigParameters.getAllKeys().values().iterator();
  }
}
