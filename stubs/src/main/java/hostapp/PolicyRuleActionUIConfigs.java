// Stand-in for the host application, not module code: how its rule editor page presents the actions' parameters.
package hostapp;

import com.elnovio.bizrules.pcf.DefaultCommandDefinitionUIConfig;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.pcf.CommandDefinitionUIConfig;
import gw.bizrules.pcf.CommandParameterUIConfigBuilder;
import gw.bizrules.pcf.ExpressionInputMode;
import gw.bizrules.pcf.HiddenContextPassThruCommandParameterUIConfig;
import gw.bizrules.pcf.RuleCommandDefinitionHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import typekey.RuleActionKey;

/**
 * The presentation of the actions' parameters that the application's rule editor page passes to the module. The
 * message to the underwriter is a formula or a property of the context; its subject is hidden and follows the
 * rule's context ("Policy" or "Policy change"). The referral's parameters are presented the module's default way.
 */
public final class PolicyRuleActionUIConfigs {

  private PolicyRuleActionUIConfigs() {
  }

  /** The presentation of each action. */
  public static Map<RuleActionKey, CommandDefinitionUIConfig> create() {
    Map<String, CommandDefinitionUIConfig.CommandParameterUIConfig> notifyParameters = new LinkedHashMap<>();
    notifyParameters.put(NotifyUnderwriterAction.MESSAGE_PARAMETER, new CommandParameterUIConfigBuilder()
        .withAvailableMode(ExpressionInputMode.formula)
        .withAvailableMode(ExpressionInputMode.property)
        .withDefaultMode(ExpressionInputMode.property)
        .build());
    notifyParameters.put(NotifyUnderwriterAction.SUBJECT_PARAMETER, new HiddenContextPassThruCommandParameterUIConfig(
        Map.of(HostRuleContextDefinitionKeys.TC_POLICY, "\"Policy\"", HostRuleContextDefinitionKeys.TC_POLICYCHANGE, "\"Policy change\"")));

    Map<RuleActionKey, CommandDefinitionUIConfig> configs = new LinkedHashMap<>();
    configs.put(HostRuleActionKeys.TC_NOTIFYUNDERWRITER, new CommandDefinitionUIConfig() {
      @Override
      public String getCommandDefinitionDVMode() {
        return "default";
      }

      @Override
      public CommandParameterUIConfig getParameterConfig(String parameterName) {
        return notifyParameters.get(parameterName);
      }

      @Override
      public void onContextChange(RuleContextDefinitionProvider contextDefinitionProvider, RuleCommandDefinitionHolder commandDefinitionHolder) {
      }
    });
    configs.put(HostRuleActionKeys.TC_REFERPOLICY, DefaultCommandDefinitionUIConfig.INSTANCE);
    return configs;
  }
}
