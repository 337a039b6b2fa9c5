/*
 * Supplies one shared default UI configuration for rule command definitions. The DV mode is
 * "default", every parameter name gets the same config built with no builder settings, and context
 * changes are ignored.
 */
package com.elnovio.bizrules.pcf;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.pcf.CommandDefinitionUIConfig;
import gw.bizrules.pcf.CommandParameterUIConfigBuilder;
import gw.bizrules.pcf.RuleCommandDefinitionHolder;

public class DefaultCommandDefinitionUIConfig implements CommandDefinitionUIConfig {

  public static final CommandDefinitionUIConfig INSTANCE = new DefaultCommandDefinitionUIConfig();

  /**
   * Private, so INSTANCE is the only instance.
   */
  private DefaultCommandDefinitionUIConfig() {
  }

  public static final CommandParameterUIConfig DEFAULT_PARAM_CONFIG =
    new CommandParameterUIConfigBuilder().build();

  @Override
  public String getCommandDefinitionDVMode() {
    return "default";
  }

  @Override
  public CommandParameterUIConfig getParameterConfig(String parameterName) {
    return DEFAULT_PARAM_CONFIG;
  }

  @Override
  public void onContextChange(RuleContextDefinitionProvider context, RuleCommandDefinitionHolder commandDef) {
    // nothing
  }
}
