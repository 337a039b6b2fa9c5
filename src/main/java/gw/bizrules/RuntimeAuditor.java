package gw.bizrules;

import com.elnovio._generated.entity.KeyableBeanInternal;
import com.elnovio.bizrules.compiler.RuleCommand;
import com.elnovio.pl.system.internal.InternalMethods;

import entity.KeyableBean;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This class provides auditing for rule execution. Each execution is written as a JSON blob to the business rules
 * logger of the triggering point. The JSON blob has the following properties:
 * <ul>
 * <li>Name : the rule name</li>
 * <li>Version : the version name</li>
 * <li>RuleID : the rule ID</li>
 * <li>VersionID : the version ID</li>
 * <li>ContextDefinitionKey : the key of the context definition</li>
 * <li>Context : either the user provided context description or an object holding all of the provided symbols for this rule</li>
 * <li>ValidRule : false when the provided context was not valid for the rule</li>
 * <li>Condition : the result of evaluating the rule's condition</li>
 * <li>Commands : an array holding all commands executed by this rule.</li>
 * <ul>
 * <li>RuleActionKey : the key to the action that was recorded</li>
 * <li>all parameters that were set on the rule command result instance as properties of this object</li>
 * </ul>
 * </ul>
 */
class RuntimeAuditor {

  static final String NAME_ATTR_NAME = "Name";
  static final String VERSION_ATTR_NAME = "Version";
  static final String RULE_ID_ATTR_NAME = "RuleID";
  static final String VERSION_ID_ATTR_NAME = "VersionID";
  static final String CONTEXT_ATTR_NAME = "Context";
  static final String CONTEXT_DEFINITION_KEY_ATTR_NAME = "ContextDefinitionKey";
  static final String VALIDATION_ATTR_NAME = "ValidRule";
  static final String CONDITION_ATTR_NAME = "Condition";
  static final String RULE_COMMANDS_ATTR_NAME = "Commands";
  static final String RULE_ACTION_KEY_ATTR_NAME = "RuleActionKey";

  /**
   * Only static methods are used, so the class is never instantiated.
   */
  private RuntimeAuditor() {
  }

  /**
   * Invokes {@link #constructJSON(SingleExecutionData, Function)} and writes the result to the appropriate log
   * if info logging is enabled for it.
   */
  static void writeToLog(SingleExecutionData executionData, Function<RuleVersion, String> versionLabelProvider) {
    // Each triggering point has its own logger, so audit output can be turned on for one
    // triggering point at a time.
    Logger logger = BizRulesLoggerCategory.getOrCreateBizRulesLogger(executionData.getTriggeringPointKey());

    // The JSON would be built before logger.info is called even when info is off, so this check is
    // what skips the work.
    if (logger.isInfoEnabled()) {
      logger.info("{}", constructJSON(executionData, versionLabelProvider));
    }
  }

  /**
   * Builds the record in stages and stops early. With no context it holds only the identity fields
   * and a placeholder ContextDefinitionKey. With an invalid context it adds Context and sets
   * ValidRule to false. Otherwise it adds Condition and Commands. ValidRule is never written as
   * true.
   */
  static JSONObject constructJSON(SingleExecutionData executionData, Function<RuleVersion, String> versionLabelProvider) {
    JSONObject jsonLog = new JSONObject();

    RuleVersion version = executionData.getRuleVersion();
    jsonLog.put(NAME_ATTR_NAME, version.getRule().getName());
    jsonLog.put(VERSION_ATTR_NAME, versionLabelProvider.apply(version));
    jsonLog.put(RULE_ID_ATTR_NAME, version.getGlobalRuleID());
    jsonLog.put(VERSION_ID_ATTR_NAME, version.getGlobalVersionID());
    // The definition key and symbols both come from the context, so this must return before they
    // are read.
    if (executionData.getRuleContext() == null) {
      jsonLog.put(CONTEXT_DEFINITION_KEY_ATTR_NAME, DisplayKey.get("BizRules.Audit.NoContext"));
      return jsonLog;
    }
    jsonLog.put(CONTEXT_DEFINITION_KEY_ATTR_NAME, executionData.getRuleContext().getDefinition().getKey().getCode());
    putContext(jsonLog, executionData.getRuleContext());
    // An invalid execution records no Condition or Commands, because the condition was not
    // evaluated against that context.
    if (!executionData.getWasValid()) {
      jsonLog.put(VALIDATION_ATTR_NAME, false);
      return jsonLog;
    }
    jsonLog.put(CONDITION_ATTR_NAME, executionData.getConditionResult());

    JSONArray jsonCommands = new JSONArray();
    // An execution with no commands still writes Commands as an empty array.
    jsonLog.put(RULE_COMMANDS_ATTR_NAME, jsonCommands);
    for (RuleCommand command : executionData.getRuleCommands()) {
      JSONObject jsonCommand = new JSONObject();
      jsonCommands.put(jsonCommand);

      jsonCommand.put(RULE_ACTION_KEY_ATTR_NAME, command.getRuleActionKey().getCode());

      // Result entries are added after RuleActionKey, so a result entry named "RuleActionKey"
      // replaces it.
      for (Map.Entry<String, Object> nameValuePair : command.getResult().entrySet()) {
        jsonCommand.put(nameValuePair.getKey(), getParameterValue(nameValuePair));
      }
    }
    return jsonLog;
  }

  /**
   * This adds either the user specified context description or the name-value pairs that make up this context to the
   * JSON object being built.
   *
   * @param jsonLog     the object being built
   * @param ruleContext the context to serialize into a JSON object
   */
  private static void putContext(JSONObject jsonLog, IRuleContext ruleContext) {
    String userGivenDescription = ruleContext.getContextDescription();
    if (userGivenDescription != null) {
      jsonLog.put(CONTEXT_ATTR_NAME, userGivenDescription);
    } else {
      JSONObject jsonContext = new JSONObject();
      for (Map.Entry<String, Object> entry : ruleContext.getNameValueMap().entrySet()) {
        // Values become strings here, so entities appear by display name or public ID, not as
        // nested objects.
        jsonContext.put(entry.getKey(), getParameterValue(entry));
      }
      jsonLog.put(CONTEXT_ATTR_NAME, jsonContext);
    }
  }

  /**
   * Retrieves a string representation of the provided argument. For an entity, it is the entity's display name if it
   * has one, otherwise its public ID. For an array, it is a fixed placeholder text. Otherwise, it is just the toString
   * representation. In the case of a null object, the string representation is the word 'null'.
   *
   * @param nameValuePair the name-value pair whose value is used for the object
   * @return a string representation of the object
   */
  private static String getParameterValue(Map.Entry<String, Object> nameValuePair) {
    Object value = nameValuePair.getValue();
    if (value instanceof KeyableBean) {
      KeyableBeanInternal beanInternal = InternalMethods.asKeyableBeanInternal((KeyableBean) value);
      // If both are null, the value stays null and falls through to the text "null".
      value = beanInternal.hasDisplayName() ? beanInternal.getDisplayName() : beanInternal.getPublicID();
    } else if (value != null && value.getClass().isArray()) {
      // Arrays return a fixed placeholder text, so their elements are never written.
      return DisplayKey.get("BizRules.Audit.ArrayValue");
    }
    return Objects.toString(value);
  }
}
