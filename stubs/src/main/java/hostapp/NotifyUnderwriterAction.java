// Stand-in for the host application, not module code: the rule action it offers.
package hostapp;

import entity.RuleCommandDefinition;

import gw.bizrules.CommandParameterDefinition;
import gw.bizrules.IRuleAction;
import gw.bizrules.IRuleCommand;
import gw.lang.reflect.features.BoundPropertyReference;
import gw.lang.reflect.java.JavaTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import typekey.RuleActionKey;

/**
 * The host application's one rule action: it notifies an underwriter with a message and an optional subject. Here
 * it records every command it receives, so that the caller can see what the rules asked for.
 */
public class NotifyUnderwriterAction implements IRuleAction {
  /** The name of the action's required parameter. */
  public static final String MESSAGE_PARAMETER = "message";
  /** The name of the action's optional parameter. */
  public static final String SUBJECT_PARAMETER = "subject";

  private final List<ReceivedCommand> _received = Collections.synchronizedList(new ArrayList<>());
  private volatile Consumer<ReceivedCommand> _underwriter = received -> { };

  @Override
  public RuleActionKey getKey() {
    return HostRuleActionKeys.TC_NOTIFYUNDERWRITER;
  }

  @Override
  public Map<String, CommandParameterDefinition> getCommandParameterDefinitions() {
    Map<String, CommandParameterDefinition> definitions = new LinkedHashMap<>();
    definitions.put(MESSAGE_PARAMETER, new CommandParameterDefinition(JavaTypes.STRING(), true, () -> "Message"));
    definitions.put(SUBJECT_PARAMETER, new CommandParameterDefinition(JavaTypes.STRING(), false, () -> "Subject"));
    return definitions;
  }

  @Override
  public void execute(IRuleCommand command) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (String name : getCommandParameterDefinitions().keySet()) {
      Object value = command.getValue(name);
      // a parameter given as a property of the context (property mode) arrives as a reference to it
      values.put(name, value instanceof BoundPropertyReference ? ((BoundPropertyReference<?, ?>) value).get() : value);
    }
    ReceivedCommand received = new ReceivedCommand(command.getRule().getName(), command.getRuleActionKey().getCode(), values);
    _received.add(received);
    Server.LOG.info("Action {} received {}", getKey().getCode(), received);
    _underwriter.accept(received);
  }

  @Override
  public String describe(RuleCommandDefinition definition) {
    return "Notify the underwriter";
  }

  /** The commands received so far, oldest first. */
  public List<ReceivedCommand> getReceivedCommands() {
    return new ArrayList<>(_received);
  }

  public void clearReceivedCommands() {
    _received.clear();
  }

  /** Sets the underwriter the action notifies (by default no one), who may react, e.g. by saving a policy. */
  public void setUnderwriter(Consumer<ReceivedCommand> underwriter) {
    _underwriter = underwriter;
  }

  /** One command as the action received it. */
  public static class ReceivedCommand {
    private final String _ruleName;
    private final String _actionCode;
    private final Map<String, Object> _parameterValues;

    ReceivedCommand(String ruleName, String actionCode, Map<String, Object> parameterValues) {
      _ruleName = ruleName;
      _actionCode = actionCode;
      _parameterValues = Collections.unmodifiableMap(parameterValues);
    }

    public String getRuleName() {
      return _ruleName;
    }

    public String getActionCode() {
      return _actionCode;
    }

    public Map<String, Object> getParameterValues() {
      return _parameterValues;
    }

    @Override
    public String toString() {
      return "rule \"" + _ruleName + "\" -> " + _actionCode + " " + _parameterValues;
    }
  }
}
