/*
 * Wraps one command parameter of a rule for the page UI. It builds an expression fragment holder
 * for the parameter's expression, picks a starting input mode for new visible parameters, and
 * filters input modes by the parameter's declared type and its UI configuration. Validation
 * results are cached in two layers: parameter-level errors, keyed by the code text and the edit
 * mode, and definition-level errors, keyed by the code text. A definition-level miss refreshes
 * every sibling holder's parameter cache, validates the whole command definition once, and hands
 * each sibling its own share of the errors. Mode changes and context provider changes clear both
 * caches.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.elnovio._generated.entity.RuleCommandParameterInternal;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypePredicates;
import com.elnovio.commons.entity.type2.TypelistTypeFactory;

import entity.ExpressionFragment;
import entity.RuleCommandParameter;

import gw.api.locale.DisplayKey;
import gw.api.util.TypeUtil;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.CommandParameterDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;
import gw.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import pcf.api.Location;

public class RuleCommandParameterHolder {
  /**
   * Shared empty result, returned when validation is skipped and used as the error array of an
   * empty cache.
   */
  private static final String[] NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;

  private final RuleCommandParameter _parameter;

  private final CommandDefinitionUIConfig.CommandParameterUIConfig _uiConfig;

  private final IType _parameterType;

  private final CommandParameterDefinition _parameterDef;

  private final RuleCommandDefinitionHolder _definitionHolder;

  private final Location _location;

  private final GlobalRuleState _globalState;

  /**
   * Not final because the fragment change listener replaces it whenever the fragment holder
   * reports a new fragment.
   */
  private ExpressionFragmentHolder _fragHolder;

  /**
   * Each pair holds the code text the errors were computed for and those errors. A null first
   * element means nothing is cached, since code.equals(null) is false and forces a recompute.
   */
  private Pair<String, String[]> _parameterValidationCache;
  private Pair<String, String[]> _definitionValidationCache;

  /**
   * Null until the first parameter-level validation, so the first cache check is always a miss.
   */
  private Boolean _parameterLastValidatedInEditMode;

  RuleCommandParameterHolder(RuleCommandDefinitionHolder definitionHolder,
                             boolean isNewCommandParam,
                             RuleCommandParameter parameter,
                             CommandParameterDefinition parameterDef,
                             CommandDefinitionUIConfig.CommandParameterUIConfig uiConfig,
                             Location location,
                             GlobalRuleState state)
  {
    _definitionHolder = definitionHolder;
    _location = location;
    _globalState = state;
    _parameter = parameter;
    _uiConfig = uiConfig;
    _parameterType = parameterDef.getType();
    _parameterDef = parameterDef;
    initHolder(isNewCommandParam);
    // Without this the cache pairs stay null when no starting mode is chosen, and validate would
    // fail on getFirst.
    invalidateCaches();
  }


  private void initHolder(boolean isNewCommandParam) {
    ExpressionFragment fragment = _parameter.getExpression();
    // Keeps the parameter's stored expression and this holder's _fragHolder in step whenever the
    // fragment holder swaps in a new fragment.
    ExpressionFragmentHolder.FragmentChangeListener listener = new ExpressionFragmentHolder.FragmentChangeListener() {
      @Override
      public void newFragment(ExpressionFragmentHolder<?, ?> holder) {
        _parameter.setExpression(holder.getFragment());
        _fragHolder = holder;
      }

      @Override
      public void fragmentSetFromUI() {
        // Do nothing
      }
    };

    Set<ExpressionInputMode> legalAvailableModes = getLegalAvailableModes();

    _fragHolder = ExpressionFragmentHolder.createHolderForFrag(fragment, legalAvailableModes, listener, _globalState);
    // Constrains the fragment to the parameter's declared type. True is the initializing flag.
    _fragHolder.setConstrainedType(_parameterType, true);

    // Only pick an initial mode for a new, visible parameter.
    if (_uiConfig.isVisible() && isNewCommandParam) {
      ExpressionInputMode initialMode;

      // The configured default mode is used if it is legal. Otherwise the first legal available
      // mode in set order is used, logging an error if a default was configured. If no mode is
      // legal at all, formula is used and an error is logged either way.
      if (_uiConfig.getDefaultMode() != null && legalAvailableModes.contains(_uiConfig.getDefaultMode())) {
        initialMode = _uiConfig.getDefaultMode();
      }
      else if (!legalAvailableModes.isEmpty()) {
        initialMode = legalAvailableModes.iterator().next();
        if (_uiConfig.getDefaultMode() != null) {
          logCommandDefinitionUIConfigConfigurationError("Default mode is not a legal available mode.  Falling back to first available mode: " + initialMode);
        }
      }
      else {
        initialMode = ExpressionInputMode.formula;
        if (_uiConfig.getDefaultMode() != null) {
          logCommandDefinitionUIConfigConfigurationError("Default mode is defined, but will not be used because no legal available modes exist.  Falling back to " + initialMode + " mode.");
        }
        else {
          logCommandDefinitionUIConfigConfigurationError("No legal available modes exist.  Falling back to " + initialMode + " mode.");
        }
      }

      // True marks this as initialization, which is passed on to both setMode and
      // setConstrainedType of the fragment holder.
      setMode(initialMode, true);
    }
  }

  /**
   * Logs the error together with the parameter name, the configured default and available modes,
   * the type-legal modes, and their intersection, so a misconfiguration can be traced from the log
   * alone.
   */
  private void logCommandDefinitionUIConfigConfigurationError(String error) {
    BizRulesLoggerCategory.BIZRULES_UI.error(
        "CommandDefinitionUIConfig configuration error: {}\n" +
            "\t\tParameter: {}\n" +
            "\t\tCommandDefinitionUIConfig Default Mode: {}\n" +
            "\t\tCommandDefinitionUIConfig Available Modes: {}\n" +
            "\t\tLegal modes for param type ({}): {}\n" +
            "\t\tLegal available modes (intersection of legal and available modes): {}",
        error,
        getParameterName(),
        _uiConfig.getDefaultMode(),
        _uiConfig.getAvailableModes(),
        _parameterType,
        getLegalModes(),
        getLegalAvailableModes());
  }

  private void invalidateCaches() {
    // Parameter level and definition level validation results are cached separately.
    _parameterValidationCache = Pair.make(null, NO_ERRORS);
    _definitionValidationCache = Pair.make(null, NO_ERRORS);
  }

  /**
   * Caches are cleared first because validation depends on the context provider. The UI config is
   * notified last, after the fragment holder already has the new provider.
   */
  public void setContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider, boolean initializing) {
    invalidateCaches();
    _fragHolder.setContextDefinitionProvider(contextDefinitionProvider, initializing);
    // Notify the UI Config that its context has changed
    _uiConfig.onContextChange(contextDefinitionProvider, this);
  }

  public RuleContextDefinitionProvider getContextDefinitionProvider() {
    return _fragHolder.getContextDefinitionProvider();
  }

  public ExpressionFragmentHolder getFragHolder() {
    return _fragHolder;
  }

  public String getParameterName() {
    return _parameter.getParameterName();
  }

  public String getParameterLabel() {
    // Use parameter name as fallback if no parameter label is defined as the default behavior
    String parameterLabelFromDef = _parameterDef.getParameterLabel();
    String localizedParamName = (parameterLabelFromDef == null) ? _parameter.getParameterName() : parameterLabelFromDef;

    // Formula and template modes wrap the label in their own display keys; every other mode shows
    // the bare label.
    if (getMode() == ExpressionInputMode.formula) {
      return DisplayKey.get("BizRules.CommandParameterInputSet.FormulaLabel", localizedParamName);
    } else if (getMode() == ExpressionInputMode.template) {
      return DisplayKey.get("BizRules.CommandParameterInputSet.TextTemplateLabel", localizedParamName);
    } else {
      return localizedParamName;
    }
  }

  /**
   * Returns the check icon name only for the menu item of the current mode, and an empty string
   * for all others.
   */
  public String getIconForCurrentlySelectedMenuItem(ExpressionInputMode mode) {
    if (getMode() == mode) {
      return "check-solid";
    } else {
      return "";
    }
  }

  public String[] validate() {
    return validate(false);
  }

  /**
   * When validation is hidden and not forced, both caches stay untouched and are counted as
   * skipped. Otherwise the parameter-level cache is refreshed before the definition-level one. The
   * result lists parameter errors first, then definition errors.
   */
  protected String[] validate(boolean forceValidation) {
    final RuleCommandParameterInternal commandParameterInternal = InternalMethods.asRuleCommandParameterInternal(_parameter);
    if (!_globalState.getShowValidation() && !forceValidation) {
      // If we are not showing validation, then we can skip everything and just return an empty collection of errors
      BizRulesCounters.validation("RuleCommandParameterHolder-parameter").skip();
      BizRulesCounters.validation("RuleCommandParameterHolder-definition").skip();
      return NO_ERRORS;
    } else {
      final String code = commandParameterInternal.getGosuText();

      updateCommandParameterValidationCache(code);
      updateCommandDefinitionValidationCache(code);

      return (String[]) ArrayUtils.addAll(_parameterValidationCache.getSecond(), _definitionValidationCache.getSecond());
    }
  }

  /**
   * Returns the code it validated, so a sibling's definition pass can record which code the errors
   * belong to.
   */
  private String updateCommandParameterValidationCache() {
    final String gosuText = InternalMethods.asRuleCommandParameterInternal(_parameter).getGosuText();
    updateCommandParameterValidationCache(gosuText);
    return gosuText;
  }

  private void updateCommandParameterValidationCache(String code) {
    // The cached result is reused only if it was computed in the same edit mode, the fragment holder's cache is
    // still valid and the code has not changed.
    if (_parameterLastValidatedInEditMode != null
        && _parameterLastValidatedInEditMode.booleanValue() == _location.isInEditMode()
        && !_fragHolder.validationCacheIsInvalid() && code.equals(_parameterValidationCache.getFirst())) {
      BizRulesCounters.validation("RuleCommandParameterHolder-parameter").hit();
    } else {
      BizRulesCounters.validation("RuleCommandParameterHolder-parameter").miss();
      String[] errors = toArray(validateParameter());
      _parameterValidationCache = Pair.make(code, errors);
      // Recording the edit mode makes a switch between view and edit force revalidation, since
      // validateParameter treats edit mode specially.
      _parameterLastValidatedInEditMode = _location.isInEditMode();
    }
  }

  private void updateCommandDefinitionValidationCache(String code) {
    // Only this parameter's own code is compared here, so a change in a sibling's code alone does
    // not invalidate this cache.
    if (!code.equals(_definitionValidationCache.getFirst())) {
      BizRulesCounters.validation("RuleCommandParameterHolder-definition").miss();
      // Refresh the parameter level cache of every sibling parameter and remember the code each one was validated
      // with.  For the current parameter the code passed in is used.
      Map<String, String> otherParameterGosuCode = Maps.newHashMap();
      for (RuleCommandParameterHolder parameterHolder : _definitionHolder.getParameterHolders()) {
        if (parameterHolder != this) {
          final String gosuCodeFromOtherParamValidation = parameterHolder.updateCommandParameterValidationCache();
          otherParameterGosuCode.put(parameterHolder.getParameterName(), gosuCodeFromOtherParamValidation);
        }
      }

      // Now we re-validate the definition, which will give us definition level validation problems for the current set
      // of parameters
      Multimap<String, String> definitionErrors = _definitionHolder.validateCommandDefinition();
      for (RuleCommandParameterHolder parameterHolder : _definitionHolder.getParameterHolders()) {
        String gosuCode = (parameterHolder == this) ?
            code :
            otherParameterGosuCode.get(parameterHolder.getParameterName());
        // Now we can tell the parameter holder about exactly which definition level errors it just got
        parameterHolder.updateCommandDefinitionValidationCache(gosuCode, definitionErrors.get(parameterHolder.getParameterName()));
      }
    } else {
      BizRulesCounters.validation("RuleCommandParameterHolder-definition").hit();
    }
  }

  private List<String> validateParameter() {
    // An empty parameter of a newly created rule is not validated while in edit mode
    if (_location.isInEditMode() && _globalState.isNewlyCreatedRule() && InternalMethods.asRuleCommandParameterInternal(_parameter).isEmpty()) {
      return Collections.emptyList();
    }

    // Checks run in order: the empty new-rule case, then bool mode, then the fragment holder's
    // special UI errors, then the parameter's own validation.
    if (getMode() == ExpressionInputMode.bool) {
      // In bool mode the fragment holder must produce one of the boolean strings; there is nothing else to validate
      Preconditions.checkState(BooleanExpressionFragmentHolder.BOOLEAN_STRINGS.contains(_fragHolder.outputConversion()));
      return Collections.emptyList();
    } else {
      // A special error list that is null or non-empty is returned as is; toArray turns null into
      // NO_ERRORS. Only an empty list falls through to the parameter's own validation.
      if (_fragHolder.showsSpecialErrorForUI()) {
        List<String> errors = _fragHolder.getSpecialErrorForUI();
        if (errors == null || errors.size() > 0) {
          return errors;
        }
      }
      // Defer to the parameter's own validation
      return InternalMethods.asRuleCommandParameterInternal(_parameter).validate(_fragHolder.getContextDefinitionProvider());
    }
  }

  private void updateCommandDefinitionValidationCache(String code, Collection<String> paramErrorsFromDefinition) {
    _definitionValidationCache = Pair.make(code, toArray(paramErrorsFromDefinition));
  }

  private String[] toArray(Collection<String> collection) {
    // A null collection maps to the shared empty array.
    return (collection == null) ? NO_ERRORS : collection.toArray(new String[collection.size()]);
  }

  public boolean getHasErrors() {
    return getHasErrors(false);
  }

  /**
   * Runs the full validate, so it reads and refreshes the caches. Passing true validates even
   * while validation display is off.
   */
  public boolean getHasErrors(boolean forceValidation) {
    return validate(forceValidation).length > 0;
  }

  /**
   * Removes the parameter entity along with whatever depends on it, via a cascade.
   */
  public void remove() {
    _parameter.removeAndCascade();
  }

  public ExpressionInputMode getMode() {
    return _fragHolder.getMode();
  }

  public String getPCFMode() {
    return _fragHolder.getPCFMode();
  }

  public void setMode(ExpressionInputMode mode) {
    setMode(mode, false);
  }

  /**
   * Reapplies the type constraint after switching modes, then clears both caches because the
   * errors depend on the mode.
   */
  public void setMode(ExpressionInputMode mode, boolean initializing) {
    _fragHolder.setMode(mode, initializing);
    _fragHolder.setConstrainedType(_parameterType, initializing);
    invalidateCaches();
  }

  public boolean isLegalMode(ExpressionInputMode mode) {
    return getLegalAvailableModes().contains(mode);
  }

  public String getMenuItemDisplayForMode(ExpressionInputMode mode) {
    return _fragHolder.getMenuItemDisplayForMode(mode);
  }

  /**
   * With no configured modes, every enum mode except property is a candidate. Configured modes are
   * kept as given, property included. Candidates are then filtered by type, keeping their order.
   * For example, a String parameter with no config keeps template and lookup but loses property.
   */
  public Set<ExpressionInputMode> getLegalAvailableModes() {
    final Set<ExpressionInputMode> configAvailableModes = _uiConfig.getAvailableModes();
    final List<ExpressionInputMode> nullSafeAllowedModes;

    if (configAvailableModes == null || configAvailableModes.isEmpty()) {
      // available modes not specified, assume all modes
      nullSafeAllowedModes = Lists.newArrayList(ExpressionInputMode.values());
      // filter out property mode
      nullSafeAllowedModes.remove(ExpressionInputMode.property);
    } else {
      nullSafeAllowedModes = Lists.newArrayList(configAvailableModes);
    }

    return Sets.newLinkedHashSet(Iterables.filter(nullSafeAllowedModes, this::isAllowedModeForParameterType));
  }

  /**
   * Same type filter over all modes, ignoring the config. Its only caller is the configuration
   * error log.
   */
  private Set<ExpressionInputMode> getLegalModes() {
    return Sets.newLinkedHashSet(Iterables.filter(Lists.newArrayList(ExpressionInputMode.values()), this::isAllowedModeForParameterType));
  }

  /**
   * Formula, property and lastsavedvalue fit any type. Template and lookup need exactly String,
   * and bool and contains need assignability involving Boolean or boolean. Date needs the same
   * kind of check against Date, typekey needs TypeKey or a typelist name prefix, and sum and count
   * need a numeric type. Any other mode throws.
   */
  private boolean isAllowedModeForParameterType(ExpressionInputMode mode) {
    switch (mode) {
      case formula:
      case property:
      case lastsavedvalue:
        return true;
      case template:
        return JavaTypes.STRING().equals(_parameterType);
      case lookup:
        return JavaTypes.STRING().equals(_parameterType);
      case bool:
      case contains:
        return TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.BOOLEAN(), _parameterType) ||
            TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.pBOOLEAN(), _parameterType);
      case date:
        return TypeUtil.isNominallyOrStructurallyAssignable(JavaTypes.DATE(), _parameterType);
      case typekey:
        return _parameterType.getName().equals(TypeKey.class.getName()) || _parameterType.getName().startsWith(TypelistTypeFactory.TYPELIST_PREFIX);
      case sum:
      case count:
        return BizRulesTypePredicates.isNumericType().test(_parameterType);
      default:
        throw new IllegalStateException("Unknown mode: " + mode);
    }
  }

  public CommandDefinitionUIConfig.CommandParameterUIConfig getUIConfig() {
    return _uiConfig;
  }

  public void setValue(Object value) {
    _fragHolder.setValue(value);
  }

  public Object getValue() {
    return _fragHolder.getValue();
  }

  public RuleCommandParameter getCommandParameter() {
    return _parameter;
  }
}
