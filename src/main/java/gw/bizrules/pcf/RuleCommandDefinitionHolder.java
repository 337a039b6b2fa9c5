/*
 * Holds the editor state for a single rule command definition and builds one parameter holder for
 * each parameter of its rule action. `setRuleActionKey`, which the constructor also calls, resets
 * everything in order: it clears the old holders, picks the UI config registered for the key or a
 * default, loads the action's parameter definitions and then eagerly builds a holder for each of
 * them. Holders are cached by parameter name in insertion order. A context provider is remembered,
 * pushed to the existing holders and applied to holders built later. Validation checks the
 * parameter holders first and validates the definition itself only when none of them has errors.
 */
package gw.bizrules.pcf;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.pcf.DefaultCommandDefinitionUIConfig;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;

import gw.bizrules.CommandParameterDefinition;
import gw.bizrules.IRuleAction;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

import pcf.api.Location;

import typekey.RuleActionKey;

public class RuleCommandDefinitionHolder {
  /**
   * Shared empty result, returned whenever validation is skipped or finds nothing.
   */
  private static final String[] NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;

  private final Location _location;
  private final GlobalRuleState _globalState;

  private final RuleCommandDefinition _commandDefinition;
  /**
   * Parameter definitions of the current action, keyed by name; the map is empty when the key is
   * null.
   */
  private Map<String, CommandParameterDefinition> _actionParameters;

  private CommandDefinitionUIConfig _activeUIConfig;
  private RuleContextDefinitionProvider _contextDefinitionProvider;

  private RuleCommandDefinitionDisplayHelper _commandDefinitionDisplayHelper;

  /**
   * An absent entry means no holder could be built because there was no stored parameter and the
   * rule was not editable.
   */
  private Map<String, Optional<RuleCommandParameterHolder>> _paramHolders = new LinkedHashMap<>();


  RuleCommandDefinitionHolder(RuleCommandDefinition command, Location location, GlobalRuleState state) {
    _location = location;
    _globalState = state;

    _commandDefinition = command;
    setRuleActionKey(_commandDefinition.getRuleActionKey());

    _commandDefinitionDisplayHelper = new RuleCommandDefinitionDisplayHelper(_commandDefinition);
  }

  public RuleCommandParameterHolder getParameterHolder(String parameterName) {
    final Optional<RuleCommandParameterHolder> existingHolder = _paramHolders.get(parameterName);
    // Only a present holder is returned from the cache; an absent entry falls through and is
    // rebuilt on the next call.
    if (existingHolder != null && existingHolder.isPresent()) {
      return existingHolder.get();
    }

    // The name must belong to the current action; any other name throws `IllegalStateException`.
    Preconditions.checkState(_actionParameters.containsKey(parameterName));

    // The default of null means a missing stored parameter yields null instead of throwing.
    RuleCommandParameter commandParameter = Iterables.find(
        Arrays.asList(_commandDefinition.getRuleCommandParameters()),
        candidate -> Objects.equals(candidate.getParameterName(), parameterName),
        null);

    // A parameter is created only when none is stored and the rule is editable; a read-only rule
    // without one ends up with a null holder.
    final boolean isNewCommandParam = commandParameter == null && _commandDefinition.getRule().isEditable();

    if (isNewCommandParam) {
      commandParameter = new RuleCommandParameter(_commandDefinition.getBundle());
      commandParameter.setParameterName(parameterName);
      // The new parameter starts with a new code expression fragment in the same bundle and is
      // attached to the definition.
      commandParameter.setExpression(new CodeExpressionFragment(commandParameter.getBundle()));
      _commandDefinition.addToRuleCommandParameters(commandParameter);
    }

    RuleCommandParameterHolder parameterHolder = null;

    if (commandParameter != null) {
      CommandDefinitionUIConfig.CommandParameterUIConfig parameterConfig =
          _activeUIConfig.getParameterConfig(parameterName);

      // Parameters without their own UI config fall back to the shared default parameter config.
      if (parameterConfig == null) {
        parameterConfig = DefaultCommandDefinitionUIConfig.DEFAULT_PARAM_CONFIG;
      }

      parameterHolder = new RuleCommandParameterHolder(
          this,
          isNewCommandParam,
          commandParameter,
          _actionParameters.get(parameterName),
          parameterConfig,
          _location,
          _globalState);

      // A holder built after a provider was set gets that provider, with `initializing` set to
      // true.
      if (_contextDefinitionProvider != null) {
        parameterHolder.setContextDefinitionProvider(_contextDefinitionProvider, true);
      }

    }

    // Caches the result, recording a null holder as absent.
    _paramHolders.put(parameterName, Optional.fromNullable(parameterHolder));
    return parameterHolder;
  }

  // Removes all existing parameter holders and forgets them.

  private void clearHolders() {
    // Calls `remove` on each built holder before the map is emptied.
    _paramHolders.values().stream()
        .filter(Optional::isPresent)
        .forEach(holder -> holder.get().remove());

    _paramHolders.clear();
  }

  public String[] validate() {
    return validate(false);
  }

  public String[] validate(boolean forceValidation) {
    // Skipped, and counted as a skip, unless the global state shows validation or the caller
    // forces it.
    if (!_globalState.getShowValidation() && !forceValidation) {
      BizRulesCounters.validation("RuleCommandDefinitionHolder").skip();
      return NO_ERRORS;
    }

    // If any parameter holder has errors, this level reports none, so definition-level errors
    // appear only once the parameter errors are gone.
    if (_paramHolders.values().stream().anyMatch(
        optional -> optional.isPresent() && optional.get().validate(forceValidation).length > 0)) {
      BizRulesCounters.validation("RuleCommandDefinitionHolder").skip();
      return NO_ERRORS;
    }

    BizRulesCounters.validation("RuleCommandDefinitionHolder").miss();

    // Only the messages stored under the null key count as definition-level errors here.
    final Collection<String> result = validateCommandDefinition().get(null);
    return result == null ? NO_ERRORS : result.toArray(new String[result.size()]);
  }

  Multimap<String, String> validateCommandDefinition() {
    return InternalMethods.asRuleCommandDefinitionInternal(_commandDefinition).validateCommandDefinition();
  }

  public boolean getHasErrors() {
    return getHasErrors(false);
  }

  public boolean getHasErrors(boolean forceValidation) {
    return validate(forceValidation).length > 0;
  }

  public void setContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider, boolean initializing) {
    // Stored so that holders built later by `getParameterHolder` receive it.
    _contextDefinitionProvider = contextDefinitionProvider;

    _paramHolders.values().stream()
        .filter(Optional::isPresent)
        .forEach(holder -> holder.get().setContextDefinitionProvider(contextDefinitionProvider, initializing));

    // The active UI config is told about the new context only after every existing holder has been
    // updated.
    _activeUIConfig.onContextChange(contextDefinitionProvider, this);
  }

  public RuleContextDefinitionProvider getContextDefinitionProvider() {
    return _contextDefinitionProvider;
  }

  public RuleCommandParameterHolder[] getParameterHolders() {
    // Drops absent entries; the order follows the order in which holders were cached.
    return _paramHolders.values().stream()
        .map(Optional::orNull)
        .filter(Objects::nonNull)
        .toArray(RuleCommandParameterHolder[]::new);
  }

  public void setRuleActionKey(RuleActionKey key) {
    _commandDefinition.setRuleActionKey(key);

    // Holders built for the previous action are cleared once the new key is on the entity.
    clearHolders();

    // With no config registered for the key, including a null key, the default config is used.
    _activeUIConfig = (CommandDefinitionUIConfig) _globalState.getUIConfigs().get(key);
    if (_activeUIConfig == null) {
      _activeUIConfig = DefaultCommandDefinitionUIConfig.INSTANCE;
    }

    // Must run before the loop below, because `getParameterHolder` checks the name against
    // `_actionParameters` and reads `_activeUIConfig`.
    initActionParameters(key);

    // Eagerly builds a holder for every parameter of the new action, in the order of the
    // definition map's keys.
    _actionParameters.keySet().forEach(this::getParameterHolder);
  }

  private void initActionParameters(RuleActionKey key) {
    if (key == null) {
      // A null key means no action, so no parameters and no holders.
      _actionParameters = Collections.emptyMap();
    } else {
      final IRuleAction action = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(key);
      _actionParameters = action.getCommandParameterDefinitions();

      clearHolders();
    }
  }

  public RuleActionKey getRuleActionKey() {
    return _commandDefinition.getRuleActionKey();
  }

  public List<RuleActionKey> getAllRuleActionKeys() {
    // Keeps only the action keys whose category matches the owning rule's subtype.
    return RuleActionKey.getAllTypeKeys().stream()
        .filter(typeKey -> typeKey.hasCategory(_commandDefinition.getRule().getSubtype()))
        .collect(Collectors.toList());
  }

  public String getLabel() {
    return _commandDefinitionDisplayHelper.getLabel();
  }

  public String getDescription() {
    return _commandDefinitionDisplayHelper.getDescription();
  }

  public void remove() {
    // Detaches the definition from its rule before `removeAndCascade` is called.
    _commandDefinition.getRule().removeRuleCommandDefinition(_commandDefinition);
    _commandDefinition.removeAndCascade();
  }

  public RuleCommandDefinition getCommandDefinition() {
    return _commandDefinition;
  }

  public String getUIMode() {
    // Comes from the active config, which is the default when none is registered for the key.
    return _activeUIConfig.getCommandDefinitionDVMode();
  }

  public Integer getActionValueWidth() {
    return _activeUIConfig.getActionValueWidth();
  }
}
