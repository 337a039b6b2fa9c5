/*
 * Wraps one rule variable for a rule page and keeps three things in step: its expression editor,
 * its validation errors, and its registration in a rule context definition. The constructor builds
 * an expression fragment holder whose listener writes each replacement fragment back into the
 * variable. It then computes the allowed operand modes and seeds the error cache.
 * setContextDefinitionProvider must be called before validation or registration can reach a
 * context. After that, validate fills the error cache, then adds the variable to the context when
 * it has no errors and removes it otherwise. Global rule state decides whether validation runs and
 * is told when the context changes.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.RuleVariable;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IBizRulesPlugin;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.plugin.Plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

import pcf.api.Location;

import typekey.RuleOperator;

public class RuleVariableHolder {
  /**
   * Defines, regardless of context/page, the superset of modes an "Operand" line can switch to.
   */
  private final static Set<ExpressionInputMode>  SWITCHABLE_LINE_EXPRESSION_MODES_SUPERSET = getSwitchableLineExpressionModesSuperSet();
  /**
   * Modes the expression holder accepts for this line; the switchable set computed for each
   * instance must be a subset of these, or construction fails.
   */
  @SuppressWarnings("unchecked")
  private static final Set<ExpressionInputMode> LEGAL_LINE_EXPRESSION_MODES       = Sets.immutableEnumSet(
      ExpressionInputMode.formula,
      ExpressionInputMode.lastsavedvalue,
      ExpressionInputMode.contains,
      ExpressionInputMode.sum,
      ExpressionInputMode.count,
      ExpressionInputMode.lookup);

  /**
   * Removed from whichever switchable set is chosen, so a variable can never switch to the
   * last-saved-value mode even though the holder accepts it.
   */
  private static final Set<ExpressionInputMode> EXPRESSION_MODES_TO_FILTER = Sets.immutableEnumSet(ExpressionInputMode.lastsavedvalue);

  /**
   * Shared empty result for skipped validation or an absence of errors.
   */
  private final static String[]  NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  /**
   * The parent location.
   */
  private final Location                _location;
  /**
   * Global rule state
   */
  private final GlobalRuleState         _globalState;
  /**
   * The underlying rule variable
   */
  private final RuleVariable                     _ruleVariable;
  /**
   * The context provider the variable is validated against and registered in.
   */
  private       RuleContextDefinitionProvider _contextDefinitionProvider;
  
  /**
   * Not final, because the change listener swaps in a new holder whenever the fragment holder is
   * replaced.
   */
  private ExpressionFragmentHolder _expressionFragHolder;
  private final Set<ExpressionInputMode>        _switchableLineExpressionModes;
  /**
   * Maps a display-key label (name or operand) to its error list; invalidateCaches seeds both keys
   * with empty lists so the name and expression getters find an entry.
   */
  private Map<String, List<String>>     _validationErrorsCache;

  RuleVariableHolder(RuleVariable ruleVariable, Location location, GlobalRuleState globalState, RuleContextDefinitionProvider contextDefinitionProvider) {
    _location = location;
    _globalState = globalState;
    _ruleVariable = ruleVariable;
    // The listener keeps the variable and this wrapper pointing at the same fragment whenever the
    // holder is replaced, and after each UI edit it marks the operand viewed if the line is
    // complete and error-free.
    _expressionFragHolder = ExpressionFragmentHolder.createHolderForFrag(ruleVariable.getExpression(), LEGAL_LINE_EXPRESSION_MODES, new ExpressionFragmentHolder.FragmentChangeListener() {
      public void newFragment(ExpressionFragmentHolder<?, ?> holder) {
        _ruleVariable.setExpression(holder.getFragment());
        _expressionFragHolder = holder;
      }

      public void fragmentSetFromUI() {
        markOperandsAsViewedIfFullValidLine();
      }
    }, _globalState);

    // Computed once from the global state at construction, so later changes to the global state's
    // modes are not picked up here.
    _switchableLineExpressionModes = determineSwitchableLineExpressionModes(globalState);
    // Seeds the error cache; validation and the name and expression getters rely on both keys
    // existing.
    invalidateCaches();
  }

  public String[] validate() {
    return validate(true);
  }

  public String[] validate(boolean updateGlobalState) {
    return validate(false, updateGlobalState);
  }

  /**
   * Skips work only when validation display is off, validation is not forced, and a context
   * provider is already set; with no provider yet the full path runs. Errors from every cache
   * entry are concatenated. A clean result registers the variable in the context definition so
   * other expressions can see it, and any error withdraws it.
   */
  public String[] validate(boolean forceValidation, boolean updateGlobalState) {
    if (!_globalState.getShowValidation() && !forceValidation && _contextDefinitionProvider != null) {
      BizRulesCounters.validation("RuleVariableHolder").skip();
      return NO_ERRORS;
    }

    validateRuleVariable(forceValidation);

    List<String> errors = new ArrayList<>();
    _validationErrorsCache.values().stream().filter(nonEmptyList -> !nonEmptyList.isEmpty()).forEach((listOfErrors) -> errors.addAll(listOfErrors));

    if (errors.isEmpty())
      addVariableToContextDefinition(updateGlobalState);
    else
      removeVariableFromContextDefinition(updateGlobalState);
    return errors.toArray(new String[errors.size()]);
  }

  /**
   * Fills the cache only when a provider exists; putAll replaces the entries under the returned
   * keys with the latest results rather than appending to them.
   */
  private void validateRuleVariable(boolean forceValidation) {
    if (!_globalState.getShowValidation() && !forceValidation && _contextDefinitionProvider != null) {
        BizRulesCounters.validation("RuleVariableHolder").skip();
    }
    if (_contextDefinitionProvider != null)
      _validationErrorsCache.putAll(InternalMethods.asRuleVariableInternal(_ruleVariable).validateRuleVariable(_contextDefinitionProvider));
  }

  public String[] getRuleVariableNameValidations() {
    // Reads the cached result only, so validate must run first for it to be current.
    List<String> errors = _validationErrorsCache.get(DisplayKey.get("BizRules.RuleVariablePanelSet.Name"));
    return errors.isEmpty() ? NO_ERRORS : errors.toArray(new String[errors.size()]);
  }

  public boolean isNameValid() {
    return ArrayUtils.isEmpty(getRuleVariableNameValidations());
  }

  public String[] getRuleVariableExpressionValidations() {
    List<String> errors = _validationErrorsCache.get(DisplayKey.get("BizRules.RuleVariablePanelSet.Expression.Operand"));
    return errors.isEmpty() ? NO_ERRORS : errors.toArray(new String[errors.size()]);
  }

  public boolean isExpressionValid() {
    return ArrayUtils.isEmpty(getRuleVariableExpressionValidations());
  }

  public boolean getHasErrors() {
    return getHasErrors(false);
  }

  /**
   * Always passes true for updateGlobalState, so checking for errors can notify the page
   * controller of a context change.
   */
  public boolean getHasErrors(boolean forceValidation) {
    return !ArrayUtils.isEmpty(validate(forceValidation, true));
  }

  private String[] getAllErrors() {
    List<String> errors = _validationErrorsCache.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    return errors.toArray(new String[errors.size()]);
  }

  private void invalidateCaches() {
    _validationErrorsCache = new HashMap<>();
    _validationErrorsCache.put(DisplayKey.get("BizRules.RuleVariablePanelSet.Name"), new ArrayList<>());
    _validationErrorsCache.put(DisplayKey.get("BizRules.RuleVariablePanelSet.Expression.Operand"), new ArrayList<>());
  }

  /**
   * Resolves the expression's type against the current context and registers the variable under
   * its public ID and name; needs a context provider to have been set.
   */
  public void addVariableToContextDefinition(boolean updateGlobalState) {
    IType type = InternalMethods.asRuleVariableInternal(_ruleVariable).getExpressionType(getExpressionFragHolder().getFragment(),_contextDefinitionProvider.get());
    _contextDefinitionProvider.get().addVariable(_ruleVariable.getPublicID(), _ruleVariable.getName(), type);
    if(updateGlobalState) {
      _globalState.getRulePageController().contextStateChanged();
    }
  }

  /**
   * Removal goes by public ID only, so it still finds the entry after the variable is renamed.
   */
  public void removeVariableFromContextDefinition(boolean updateGlobalState) {
    _contextDefinitionProvider.get().removeVariable(_ruleVariable.getPublicID());
    if(updateGlobalState) {
      _globalState.getRulePageController().contextStateChanged();
    }
  }

  public void removeVariableFromContextDefinition() {
    removeVariableFromContextDefinition(true);
  }

  /**
   * Detaches the variable from its rule before deleting it along with its dependents.
   */
  public void remove() {
    _ruleVariable.getRule().removeRuleVariable(_ruleVariable);
    _ruleVariable.removeAndCascade();
  }

  public RuleVariable getVariable() {
    return _ruleVariable;
  }

  /**
   * Returns the relative type name of the variable's expression, or an empty string when there is
   * no fragment or the type cannot be resolved.
   */
  public String getType() {
    String type = "";
    Optional<ExpressionFragment> fragment = Optional.ofNullable(getExpressionFragHolder().getFragment());
    if (_ruleVariable != null && fragment.isPresent()) {
      IType expressionType = InternalMethods.asRuleVariableInternal(_ruleVariable).getExpressionType(_ruleVariable.getExpression(), _contextDefinitionProvider.get());
      type = expressionType != null ? expressionType.getRelativeName() : "";
    }
    return type;
  }

  /**
   * This method will additionally set the contextDefinitionProvider on the underlying expression holder
   *
   * @param contextDefinitionProvider a RuleContextDefinitionProvider
   */
  public void setContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider) {
    _contextDefinitionProvider = contextDefinitionProvider;
    // The holder receives the provider registered under this provider's definition key, not the
    // given instance itself.
    _expressionFragHolder.setContextDefinitionProvider(RuleContextDefinitionProviders.contextForKey(_contextDefinitionProvider.get().getKey()), true);
  }

  public ExpressionFragmentHolder getExpressionFragHolder() {
    return _expressionFragHolder;
  }

  public Set<ExpressionInputMode> getSwitchableLineExpressionModes() {
    return _switchableLineExpressionModes;
  }

  /**
   * Lookup joins the four base modes only when the BizRules plugin enables it, so the result has
   * four or five members.
   */
  public static Set<ExpressionInputMode> getSwitchableLineExpressionModesSuperSet() {
    List<ExpressionInputMode> modeList = new ArrayList<>(Arrays.asList(ExpressionInputMode.formula, ExpressionInputMode.lastsavedvalue, ExpressionInputMode.sum, ExpressionInputMode.count));

    if (((IBizRulesPlugin)Plugins.get(IBizRulesPlugin.class)).isLookupEnabled()) {
      modeList.add(ExpressionInputMode.lookup);
    }

    return Sets.immutableEnumSet(modeList);
  }

  /**
   * After the mode switch, re-derives the allowed type and marks the operand viewed if the line is
   * now complete and valid.
   */
  public void updateModeForFragment(ExpressionFragmentHolder holder, final ExpressionInputMode mode) {
    holder.setMode(mode, false);

    updateConstrainedTypes(false);
    markOperandsAsViewedIfFullValidLine();
  }

  /**
   * Outside edit mode, errors always show; in edit mode they show only once some field of the
   * variable has content.
   */
  public boolean displayValidations(Location currentLocation) {
    return !currentLocation.isInEditMode() || !InternalMethods.asRuleVariableInternal(_ruleVariable).isAllFieldsEmpty();
  }

  /**
   * A variable has no opposing operand, so the holder is constrained against itself with the
   * equals operator.
   */
  private void updateConstrainedTypes(boolean initializing) {
    RuleOperator operator = RuleOperator.TC_EQUALS;

    _expressionFragHolder.setConstrainedTypeBasedOnOpposingFragmentAndOperator(_expressionFragHolder, operator, initializing);

  }

  /**
   * Marks the operand viewed only when it has content and its holder reports no errors.
   */
  private void markOperandsAsViewedIfFullValidLine() {
    if (!isEmptyOperand(_expressionFragHolder) && !_expressionFragHolder.getHasErrors()) {
      _expressionFragHolder.markViewed();
    }
  }

  /**
   * A null fragment counts as empty; otherwise the fragment must both count as empty for
   * validation and actually be empty.
   */
  private boolean isEmptyOperand(ExpressionFragmentHolder holder) {
    ExpressionFragment frag = holder.getFragment();
    if(frag == null) return true;
    GosuTextBuilder fragInternal = InternalMethods.asExpressionFragmentInternal(frag);
    return  fragInternal.countsAsEmptyForValidation() && fragInternal.isEmpty();
  }

  /**
   * Uses the global state's modes, or the superset when none are set, and then drops
   * last-saved-value. Example: with no global modes and lookup enabled, the result is formula,
   * sum, count and lookup. The result is a Guava difference view. If it holds any mode outside the
   * legal set, checkArgument throws IllegalArgumentException.
   */
  private Set<ExpressionInputMode> determineSwitchableLineExpressionModes(GlobalRuleState gs) {
    Set<ExpressionInputMode> switchableLineExpressionModes = gs.getSwitchableLineExpressionModes();
    if (switchableLineExpressionModes == null) {
      switchableLineExpressionModes = SWITCHABLE_LINE_EXPRESSION_MODES_SUPERSET;
    }
    switchableLineExpressionModes = Sets.difference(switchableLineExpressionModes, EXPRESSION_MODES_TO_FILTER);

    Preconditions.checkArgument(
        LEGAL_LINE_EXPRESSION_MODES.containsAll(switchableLineExpressionModes)
    );
    return switchableLineExpressionModes;
  }

}
