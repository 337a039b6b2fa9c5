// Stand-in for the host application, not module code: its rule action that refers a policy for review.
package hostapp;

import entity.RuleCommandDefinition;

import gw.bizrules.CommandParameterDefinition;
import gw.bizrules.IRuleAction;
import gw.bizrules.IRuleCommand;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.java.JavaTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import typekey.ReferralPriority;
import typekey.RuleActionKey;

/**
 * The host application's action that refers a policy for review: whether it is urgent, the date to review it by,
 * its priority and the reason. It records the values of each command it receives.
 */
public class ReferPolicyAction implements IRuleAction {
  public static final String URGENT_PARAMETER = "urgent";
  public static final String REVIEW_BY_PARAMETER = "reviewBy";
  public static final String PRIORITY_PARAMETER = "priority";
  public static final String REASON_PARAMETER = "reason";

  private final List<Map<String, Object>> _received = Collections.synchronizedList(new ArrayList<>());

  @Override
  public RuleActionKey getKey() {
    return HostRuleActionKeys.TC_REFERPOLICY;
  }

  @Override
  public Map<String, CommandParameterDefinition> getCommandParameterDefinitions() {
    Map<String, CommandParameterDefinition> definitions = new LinkedHashMap<>();
    definitions.put(URGENT_PARAMETER, new CommandParameterDefinition(JavaTypes.BOOLEAN(), true, () -> "Urgent"));
    definitions.put(REVIEW_BY_PARAMETER, new CommandParameterDefinition(JavaTypes.DATE(), true, () -> "Review by"));
    definitions.put(PRIORITY_PARAMETER, new CommandParameterDefinition(TypeSystem.get(ReferralPriority.class), true, () -> "Priority"));
    definitions.put(REASON_PARAMETER, new CommandParameterDefinition(JavaTypes.STRING(), false, () -> "Reason"));
    return definitions;
  }

  @Override
  public void execute(IRuleCommand command) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (String name : getCommandParameterDefinitions().keySet()) {
      values.put(name, command.getValue(name));
    }
    _received.add(values);
  }

  @Override
  public String describe(RuleCommandDefinition definition) {
    return "Refer the policy for review";
  }

  /** The parameter values of the commands received so far, oldest first. */
  public List<Map<String, Object>> getReceivedCommands() {
    return new ArrayList<>(_received);
  }
}
