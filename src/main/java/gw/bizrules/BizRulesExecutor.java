/*
 * Runs business rules for a triggering point in three phases: it finds the cached evaluated rule
 * versions for the trigger and filters them by the trigger's supported context definitions and
 * applicability predicate. It then evaluates each rule against every context the trigger
 * generates, adding rule variables, checking the condition and, when it holds, building commands
 * from the command definitions. Finally it executes the commands of valid results and writes an
 * audit entry for every result. A thread-local guard rejects nested triggers on one thread, and
 * each step runs inside a nested Profiler frame.
 */
package gw.bizrules;

import com.google.common.base.Preconditions;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.compiler.BizRuleValidationFailedException;
import com.elnovio.bizrules.compiler.RuleCommand;
import com.elnovio.bizrules.context.RuleContextVerifier;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.management.BizRulesVersionControllerInternal;
import com.elnovio.bizrules.system.caching.BizRulesCache;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.Rule;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleVariable;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.bizrules.context.RuleContextBuilder;
import gw.bizrules.system.BizRulesConfigParameters;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import typekey.RuleActionKey;
import typekey.RuleContextDefinitionKey;
import typekey.RuleStatus;
import typekey.TriggeringPointKey;

public class BizRulesExecutor
{
  /**
   * Profiler tags, one per step; frames pushed with them nest, so the outer evaluate and execute
   * frames contain the per-rule, per-condition, per-command and per-action frames.
   */
  private static final ProfilerTag EVALUATE_TAG = new ProfilerTag("EvaluateAllBizRules");
  private static final ProfilerTag EVALUATE_ONE_TAG = new ProfilerTag("EvaluateOneBizRule");
  private static final ProfilerTag EVALUATE_CONDITION_TAG = new ProfilerTag("EvaluateBizRuleCondition");
  private static final ProfilerTag EVALUATE_ALL_COMMAND_DEFINITIONS_TAG = new ProfilerTag("EvaluateAllBizRulesCommandDefinitions");
  private static final ProfilerTag EVALUATE_ONE_COMMAND_DEFINITION_TAG = new ProfilerTag("EvaluateOneBizRuleCommandDefinition");
  private static final ProfilerTag EVALUATE_COMMAND_PARAMETER_TAG = new ProfilerTag("EvaluateCommandParameter");
  private static final ProfilerTag GENERATE_CONTEXTS_TAG = new ProfilerTag("GenerateBizRuleContexts");
  private static final ProfilerTag EXECUTE_ALL_ACTIONS_TAG = new ProfilerTag("ExecuteAllBizRuleActions");
  private static final ProfilerTag EXECUTE_ONE_ACTION_TAG = new ProfilerTag("ExecuteOneBizRuleAction");
  private static final ProfilerTag FIND_RULES_TAG = new ProfilerTag("FindBizRulesToExecute");
  private static final ProfilerTag FIND_RULES_APPCRIT_TAG = new ProfilerTag("FindBizRulesAppCriteria");
  private static final ProfilerTag RULE_VARIABLES_ADD_ALL_CONTEXT_TAG = new ProfilerTag("RuleVariablesAddAllToContext");
  private static final ProfilerTag RULE_VARIABLES_ADD_ONE_CONTEXT_TAG = new ProfilerTag("RuleVariablesAddOneToContext");
  private static final ProfilerTag RULE_VARIABLES_EVALUATE_ALL_TAG = new ProfilerTag("RuleVariablesEvaluateAll");
  private static final ProfilerTag RULE_VARIABLES_EVALUATE_ONE_TAG = new ProfilerTag("RuleVariablesEvaluateOneTag");

  /**
   * Property names attached to profiler frames to record the rule name, condition result, context
   * key, action key, parameter name, triggering point and variable public ID of each step.
   */
  private static final String CONDITION_PROPERTY_NAME = "ConditionResult";
  private static final String RULE_NAME_PROPERTY_NAME = "RuleName";
  private static final String COMMAND_DEFINITION_PROPERTY_NAME = "CommandDefinition";
  private static final String CONTEXT_KEY_PROPERTY_NAME = "ContextKey";
  private static final String ACTION_KEY_PROPERTY_NAME = "ActionKey";
  private static final String PARAMETER_NAME_PROPERTY_NAME = "ParameterName";
  private static final String TRIGGERING_POINT_PROPERTY_NAME = "TriggeringPoint";
  private static final String RULE_VARIABLES_PROPERTY_NAME = "RuleVariablesID";

  /**
   * The triggering point currently being processed on this thread; used to reject re-entrant triggers.
   */
  private final ThreadLocal<ITriggeringPoint> _currentTrigger = new ThreadLocal<>();

  /**
   * The JVM initializes Holder only on the first call here, so the enabled flag is read once at
   * that point and the chosen instance is then reused for every later call.
   */
  public static BizRulesExecutor getInstance()
  {
    return BizRulesExecutor.Holder.INSTANCE;
  }

  private static class Holder
  {
    /**
     * When the BizRulesEnabled parameter is false, a NOOPBizRulesExecutor is stored instead of a
     * plain executor.
     */
    static final BizRulesExecutor INSTANCE = BizRulesConfigParameters.BizRulesEnabled.getValue() ? new BizRulesExecutor() : new NOOPBizRulesExecutor();
  }

  /**
   * Package-private, so instances come only from the holder or from code and subclasses in this
   * package.
   */
  BizRulesExecutor()
  {
  }

  /**
   * Fires a triggering point. This may result in the execution of one or more bizrules.
   *
   * @param triggeringPoint - the triggering point providing the context to be used by the bizrules engine
   */
  @SuppressWarnings("RedundantThrows")
  public void trigger(ITriggeringPoint triggeringPoint)
  {
    triggerInternal(triggeringPoint);
  }

  private void triggerInternal(ITriggeringPoint triggeringPoint)
  {
    // The version controller is used only to label rule versions in the audit log written by
    // executeActions.
    BizRulesVersionControllerInternal versionController = BizRulesDependencies.getBizRulesVersionController();

    // If a rule action fires another trigger on the same thread, the outer trigger is still
    // recorded here and the nested call fails, naming both trigger codes.
    ITriggeringPoint anyPreviousTrigger = _currentTrigger.get();
    if (anyPreviousTrigger != null) {
      // The throw is outside the try block, so a rejected nested call does not run the finally
      // that would clear the outer trigger's marker.
      throw new IllegalStateException(DisplayKey.get("BizRules.Executor.No.Reentry", anyPreviousTrigger.getKey().getCode(), triggeringPoint.getKey().getCode()));
    }

    try {
      _currentTrigger.set(triggeringPoint);

      // Every rule is evaluated before any action runs; an exception during evaluation therefore
      // means no action of this trigger executes and no audit entry is written.
      Iterable<RuleVersion> ruleVersions = findRules(triggeringPoint);
      List<SingleExecutionData> executionData = evaluateRules(triggeringPoint, ruleVersions);

      executeActions(executionData, v -> versionController.getLabelForExistingVersion(v, false));
    } finally {
      // Cleared in finally so a failing rule or action does not leave the thread unable to fire
      // later triggers.
      _currentTrigger.set(null);
    }
  }

  /**
   * Runs the commands of each result whose getWasValid() is true, looking up the action for each
   * command's key, and writes an audit entry for every result, including those without commands.
   * An exception from an action propagates and stops the remaining commands and audit entries.
   */
  void executeActions(List<SingleExecutionData> executionData, Function<RuleVersion, String> versionLabelProvider)
  {
    try (ProfilerFrame actionsFrame = Profiler.push(EXECUTE_ALL_ACTIONS_TAG)) {
      for (SingleExecutionData singleExecutionData : executionData) {
        if (singleExecutionData.getWasValid()) {
          for (RuleCommand ruleCommand : singleExecutionData.getRuleCommands()) {
            try (ProfilerFrame executeOneActionFrame = Profiler.push(EXECUTE_ONE_ACTION_TAG)) {
              executeOneActionFrame.setPropertyValue(ACTION_KEY_PROPERTY_NAME, ruleCommand.getRuleActionKey().getCode());
              IRuleAction ruleAction = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(ruleCommand.getRuleActionKey());
              ruleAction.execute(ruleCommand);
            }
          }
        }

        RuntimeAuditor.writeToLog(singleExecutionData, versionLabelProvider);
      }
    }
  }

  <V extends RuleVersion> List<SingleExecutionData> evaluateRules(ITriggeringPoint triggeringPoint, Iterable<V> ruleVersions) {
    // Produces one result per generated context of each rule version, or a single context-less
    // result when no context is generated. Draft versions that fail validation yield results
    // marked invalid, or none at all if validation fails while building contexts; any other
    // failure is rethrown as a RuntimeException.
    try (ProfilerFrame rulesFrame = Profiler.push(EVALUATE_TAG)) {

      List<SingleExecutionData> executionData = new ArrayList<>();

      ruleVersions.forEach(ruleVersion -> {
        Rule rule = ruleVersion.getRule();

        try {
          try (ProfilerFrame evaluateOneRuleFrame = Profiler.push(EVALUATE_ONE_TAG)) {
            List<IRuleContext> ruleContexts = createRuleContexts(triggeringPoint, rule, ruleVersion); // throws BizRuleValidationFailedException
            evaluateOneRuleFrame.setPropertyValue(RULE_NAME_PROPERTY_NAME, rule.getName());
            // An empty context list still adds one result so the rule version appears in the audit
            // log; it has no context, condition result or commands.
            if (ruleContexts == null || ruleContexts.isEmpty()) {
              if (ruleContexts == null) {
                BizRulesLoggerCategory.BIZRULES.error(DisplayKey.get("BizRules.Executor.NullContext", rule.getRuleContextDefinitionKey().getCode()));
              }
              executionData.add(new SingleExecutionData(triggeringPoint.getKey(), ruleVersion));
            } else {
              for (IRuleContext ruleContext : ruleContexts) {
                // The result is added to the list before evaluation so a draft that later fails
                // validation keeps its entry, marked invalid by the catch below.
                SingleExecutionData singleExecutionData = new SingleExecutionData(triggeringPoint.getKey(), ruleVersion);
                executionData.add(singleExecutionData);
                singleExecutionData.setRuleContext(ruleContext);

                try {
                  boolean result;
                  try (ProfilerFrame evaluateConditionFrame = Profiler.push(EVALUATE_CONDITION_TAG)) {
                    // The condition is evaluated against the context returned by
                    // createRuleContexts, which already holds the rule's variable values.
                    result = BizRulesDependencies.getBizRulesEvaluator().evaluate(rule.getRuleCondition(), ruleVersion, ruleContext);
                    evaluateConditionFrame.setPropertyValue(CONDITION_PROPERTY_NAME, Boolean.toString(result));
                    singleExecutionData.setConditionResult(result);
                  } catch (ParseResultsException e) {
                    String message = DisplayKey.get("BizRules.Validation.CannotEvaluateDueToParseError", ruleVersion.getRule().getName(), ruleVersion.getGlobalVersionID());
                    BizRulesLoggerCategory.BIZRULES.error(message);
                    throw new RuntimeException(message, e);
                  } catch (RuntimeException re) {
                    BizRulesLoggerCategory.BIZRULES.error("For rule {}, failed to evaluate condition with gosu text \"{}\"", rule.getName(), InternalMethods.asRuleConditionInternal(rule.getRuleCondition()).getGosuText(), re);
                    throw re;
                  }

                  // Commands are built only when the condition is true, one per command definition
                  // in the rule's defined order, so actions later run in that order.
                  if (result) {
                    try (ProfilerFrame commandDefinitionsFrame = Profiler.push(EVALUATE_ALL_COMMAND_DEFINITIONS_TAG)) {
                      for (RuleCommandDefinition ruleCommandDefinition : rule.getOrderedRuleCommandDefinitions()) {
                        RuleCommand ruleCommand = evaluateRuleCommandDefinition(ruleCommandDefinition, ruleVersion, ruleContext, triggeringPoint.getKey()); // throws ParseResultsException
                        singleExecutionData.addRuleCommand(ruleCommand);
                      }
                    }
                  }
                } catch (ParseResultsException e) {
                  String message = DisplayKey.get("BizRules.Validation.CannotEvaluateDueToParseError", ruleVersion.getRule().getName(), ruleVersion.getGlobalVersionID());
                  BizRulesLoggerCategory.BIZRULES.error(message);
                  throw new RuntimeException(message, e);
                } catch (BizRuleValidationFailedException brvfe) {
                  // Draft rule versions that fail validation are only marked invalid; other versions fail the trigger.
                  if (ruleVersion.getStatus() == RuleStatus.TC_DRAFT) {
                    singleExecutionData.setWasValid(false);
                  } else {
                    BizRulesLoggerCategory.BIZRULES.error(brvfe.getMessage());
                    throw new RuntimeException(brvfe);
                  }
                }
              }
            }
          }
        } catch (BizRuleValidationFailedException brvfe) {
          // Validation failed while building the contexts, so no result was added; draft versions
          // are dropped silently and are not audited, other versions fail the trigger.
          if (ruleVersion.getStatus() != RuleStatus.TC_DRAFT) {
            throw new RuntimeException(brvfe);
          }
        }
      });
      return executionData;
    }
  }

  /**
   * Asks the trigger for contexts of the rule's context definition key, adds the rule's variables
   * to each and checks it against its definition. The returned list is never null: if the trigger
   * returns null, the error is logged and the list is empty. A validation failure on any context
   * aborts the remaining ones.
   */
  List<IRuleContext> createRuleContexts(ITriggeringPoint triggeringPoint, Rule rule, RuleVersion ruleVersion) throws BizRuleValidationFailedException {
    RuleContextDefinitionKey contextDefinitionKey = rule.getRuleContextDefinitionKey();

    List<IRuleContext> contextsWithSymbolsAndVariables = new ArrayList<>();
    try (ProfilerFrame generateBizRuleContexts = Profiler.push(GENERATE_CONTEXTS_TAG)) {
      generateBizRuleContexts.setPropertyValue(CONTEXT_KEY_PROPERTY_NAME, contextDefinitionKey.getCode());
      List<IRuleContext> contexts = triggeringPoint.generateContexts(contextDefinitionKey);
      if (contexts != null) {
        for (IRuleContext context : contexts) {

          // Add the rule's variables to the context before verifying it.
          context = addVariablesToContext(rule, ruleVersion, context);
          // Throws IllegalStateException when the trigger produced a context for a different
          // definition than the rule requires, such as a context for key B when the rule uses key
          // A.
          Preconditions.checkState(context.getDefinition().getKey() == contextDefinitionKey,
            "ITriggeringPoint generated context with key %s, but expected %s", context.getDefinition().getKey(), contextDefinitionKey);

          RuleContextVerifier.verifyContextMatchesDefinition(context);

          contextsWithSymbolsAndVariables.add(context);
        }
      } else {
        BizRulesLoggerCategory.BIZRULES.error("For Context Definition Key {} failed to get contexts", contextDefinitionKey);
      }
    }

    return contextsWithSymbolsAndVariables;
  }

  /**
   * Builds one command for the definition's action key and the rule, evaluating each parameter
   * expression against the context and storing the value under the parameter's name. Parse errors
   * propagate to evaluateRules, which wraps them.
   */
  private RuleCommand evaluateRuleCommandDefinition(RuleCommandDefinition ruleCommandDefinition, RuleVersion ruleVersion, IRuleContext ruleContext, TriggeringPointKey triggeringPointKey) throws ParseResultsException, BizRuleValidationFailedException {
    try (ProfilerFrame evaluateCommandDefinitionFrame = Profiler.push(EVALUATE_ONE_COMMAND_DEFINITION_TAG)) {
      RuleActionKey ruleActionKey = ruleCommandDefinition.getRuleActionKey();
      evaluateCommandDefinitionFrame.setPropertyValue(COMMAND_DEFINITION_PROPERTY_NAME, ruleActionKey.getCode());
      IRuleAction ruleAction = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(ruleActionKey);
      RuleCommand ruleCommand = new RuleCommand(ruleActionKey, ruleVersion.getRule());
      for (RuleCommandParameter ruleCommandParameter : ruleCommandDefinition.getRuleCommandParameters()) {
        String paramName = ruleCommandParameter.getParameterName();
        try {
          try (ProfilerFrame evaluateParameterFrame = Profiler.push(EVALUATE_COMMAND_PARAMETER_TAG)) {
            evaluateParameterFrame.setPropertyValue(PARAMETER_NAME_PROPERTY_NAME, paramName);
            ExpressionFragmentInternal gosuTextBuilder = InternalMethods.asExpressionFragmentInternal(ruleCommandParameter.getExpression());
            Object value = BizRulesDependencies.getBizRulesEvaluator().evaluate(gosuTextBuilder, ruleVersion, ruleContext);
            final Logger logger = BizRulesLoggerCategory.getOrCreateBizRulesLogger(triggeringPointKey);
            // A null value for a required parameter is not rejected here; it is only reported at
            // debug level on the logger for this triggering point, and the null is still stored.
            if (value == null && ruleAction.getCommandParameterDefinitions().get(paramName).isRequired() && logger.isDebugEnabled()) {
              logger.debug("For Rule {}, RuleCommandParameter for action {} with parameter name {} and gosu text \"{}\" evaluated to null", ruleVersion.getRule().getName(), ruleActionKey.getCode(), paramName, gosuTextBuilder.getGosuText());
            }
            ruleCommand.addParameterValue(paramName, value);
          }
        } catch (RuntimeException re) {
          // Runtime failures are logged with the parameter's gosu text and rethrown unchanged,
          // aborting the rule's remaining parameters and commands.
          BizRulesLoggerCategory.BIZRULES.error("For Rule {}, action {} and parameter name {}, failed to evaluate gosu text \"{}\"", ruleVersion.getRule().getName(), ruleActionKey.getCode(), paramName, InternalMethods.asExpressionFragmentInternal(ruleCommandParameter.getExpression()).getGosuText(), re);
          throw re;
        }
      }

      return ruleCommand;
    }
  }

  /**
   * Takes the cached evaluated versions for the trigger's key and keeps those whose rule uses a
   * context definition the trigger supports and that pass its applicability predicate. For
   * example, with supported contexts {A} and cached rules on A and B, only the A rules reach the
   * predicate; the cache order is kept.
   */
  Iterable<RuleVersion> findRules(ITriggeringPoint triggeringPoint) {
    try (ProfilerFrame frame = Profiler.push(FIND_RULES_TAG)) {
      frame.setPropertyValue(TRIGGERING_POINT_PROPERTY_NAME, triggeringPoint.getKey().getCode());

      BizRulesCache cache = BizRulesDependencies.getBizRulesCache();
      List<RuleVersion> ruleList = (List<RuleVersion>) cache.getEvaluatedVersions(triggeringPoint.getKey());

      Set<RuleContextDefinitionKey> supportedContexts = triggeringPoint.supportedContexts();
      Predicate<RuleVersion> ruleApplicability = triggeringPoint.getRuleApplicabilityPredicate();
      try (ProfilerFrame f = Profiler.push(FIND_RULES_APPCRIT_TAG)) {
        ruleList = ruleList.stream()
          .filter(r -> supportedContexts.contains(r.getRule().getRuleContextDefinitionKey()))
          .filter(ruleApplicability)
          .collect(Collectors.toList());
      }

      return ruleList;
    }
  }

  /**
   * Works in two passes: first it declares each variable's name and expression type on the context
   * definition, then it rebuilds the context with the original symbols and adds each variable's
   * evaluated value. An untypable variable raises a validation failure for the version.
   */
  IRuleContext addVariablesToContext(Rule rule, RuleVersion ruleVersion, IRuleContext ruleContext) throws BizRuleValidationFailedException {
    // With no variables, the original context is returned as is and no definition lookup happens.
    if (rule.getOrderedRuleVariables().size() == 0) {
      return ruleContext;
    }

    try {
      RuleContextBuilder builder = new RuleContextBuilder();
      try (ProfilerFrame addAllFrame = Profiler.push(RULE_VARIABLES_ADD_ALL_CONTEXT_TAG)) {
        // ruleContextDefinition is the one "owned" by the Rule Variables, the ones that will be added to Context.
        IRuleContextDefinition ruleContextDefinition = RuleContextDefinitionProviders.forKey(ruleContext.getDefinition().getKey()).get();
        for (RuleVariable variable : rule.getOrderedRuleVariables()) {
          try (ProfilerFrame addOneVariableToContext = Profiler.push(RULE_VARIABLES_ADD_ONE_CONTEXT_TAG)) {
            addOneVariableToContext.setPropertyValue(RULE_VARIABLES_PROPERTY_NAME, variable.getPublicID());
            // Variables with no internal view are not declared on the definition.
            if (InternalMethods.asRuleVariableInternal(variable) != null) {
              IType variableType = InternalMethods.asRuleVariableInternal(variable).getExpressionType(variable.getExpression(), ruleContextDefinition);
              // A null type means the variable's expression could not be typed for this
              // definition, so the rule version counts as failing validation.
              if (variableType == null) {
                throw new BizRuleValidationFailedException(ruleVersion);
              }
              ruleContextDefinition.addVariable(variable.getPublicID(), variable.getName(), variableType);
            }
          }
        }

        // new ruleContextDefinition now has all of variables defined for it.  The names and values of the existing context symbols are
        //  now copied to the builder, plus the new variables are added using the new ruleContextDefinition.
        builder.forContextDefinition(ruleContextDefinition);
        // The original symbol values are copied into the builder so the rebuilt context keeps
        // everything the trigger supplied.
        for (Map.Entry<String, Object> entry : ruleContext.getNameValueMap().entrySet()) {
          builder.withSymbol(entry.getKey(), entry.getValue());
        }
        // This intermediate context holds the original symbols under the extended definition;
        // every variable below is evaluated against it.
        ruleContext = builder.build();
      }

      // Now that the builder contains all of the original symbols and the new rule variable symbols are in place except for the values,
      //  evaluate each rule variable and add its value to the builder.
      try (ProfilerFrame evaluateAllFrame = Profiler.push(RULE_VARIABLES_EVALUATE_ALL_TAG)) {
        for (RuleVariable variable : rule.getOrderedRuleVariables()) {
          try (ProfilerFrame evaluateOneVariable = Profiler.push(RULE_VARIABLES_EVALUATE_ONE_TAG)) {
            evaluateOneVariable.setPropertyValue(RULE_VARIABLES_PROPERTY_NAME, variable.getPublicID());
            // Variables are evaluated in the rule's order and their values added to the builder by
            // variable name.
            Object evaluatedVar = BizRulesDependencies.getBizRulesEvaluator().evaluate(InternalMethods.asRuleVariableInternal(variable), ruleVersion, ruleContext);
            builder.withSymbol(variable.getName(), evaluatedVar);
          }
        }
        // The final context carries both the original symbols and the variable values, and
        // replaces the trigger's context in createRuleContexts.
        return builder.build();
      }
    } catch (ParseResultsException | BizRuleValidationFailedException exception) {
      // Both failure kinds log the rule name and the set of its variable names; the validation
      // failure is rethrown unchanged so evaluateRules can apply its draft handling.
      BizRulesLoggerCategory.BIZRULES.error("For Rule '{}' failed to evaluate variables {}", ruleVersion.getRule().getName(), rule.getOrderedRuleVariables().stream().map(variable -> variable.getName()).collect(Collectors.toSet()));
      if (exception instanceof BizRuleValidationFailedException) {
        throw (BizRuleValidationFailedException) exception;
      } else {
        // A parse error aborts evaluation, as parse errors do elsewhere in the executor.
        throw new RuntimeException(exception);
      }
    }
  }
}
