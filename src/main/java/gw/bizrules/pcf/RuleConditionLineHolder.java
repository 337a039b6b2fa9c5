/*
 * Wraps one RuleConditionLine for page code: it keeps a holder for each operand in step with the
 * line's left and right operand fragments, and reacts to operator or mode changes by adjusting the
 * right operand. Operand holders call back through listeners that write new fragments into the
 * line and then refresh type constraints and viewed flags. Validation runs the line's own checks
 * against the context definition provider and caches the result by generated Gosu text.
 * setContextDefinitionProvider must be called before validation is shown or forced, since the
 * validation and rule-variable checks dereference that provider.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleConditionLineGosuTextBuilder;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ContainsExpressionFragment;
import entity.ExpressionFragment;
import entity.RuleConditionLine;

import gw.bizrules.IBizRulesPlugin;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.plugin.Plugins;
import gw.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import typekey.RuleOperator;

/**
 * Wrapper around a single {@link RuleConditionLine}, linking the corresponding
 * {@link ExpressionFragmentHolder} objects to it for the line's left and right
 * operands.
 */
public class RuleConditionLineHolder {

  /**
   * Computed when the class is initialized, so the BizRules plugin must already be available at
   * that point; it is the default when the global state supplies no modes.
   */
  public static final Set<ExpressionInputMode> SWITCHABLE_LINE_EXPRESSION_MODES_SUPERSET = getSwitchableLineExpressionModesSuperSet();

  private static final String[] NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;
  /*
   * These are the modes which are legal for a line-level expression.
   */
  private static final Set<ExpressionInputMode> LEGAL_LINE_EXPRESSION_MODES = Sets.immutableEnumSet(
      ExpressionInputMode.formula,
      ExpressionInputMode.lastsavedvalue,
      ExpressionInputMode.contains,
      ExpressionInputMode.sum,
      ExpressionInputMode.count,
      ExpressionInputMode.lookup
  );

  private final RuleConditionLine _line;
  private final GlobalRuleState _globalState;
  private ExpressionFragmentHolder _leftOperandHolder;
  private ExpressionFragmentHolder _rightOperandHolder;
  private Object _lastUsedRHSValue;

  private Pair<String, String[]> _validationCache;
  private RuleContextDefinitionProvider _contextDefinitionProvider;
  private final Set<ExpressionInputMode> _switchableLineExpressionModes;

  RuleConditionLineHolder(RuleConditionLine line, GlobalRuleState globalState) {
    // Fails with IllegalArgumentException if the global state offers a mode outside the legal set;
    // contains is legal but absent from the superset, so it is reached only through the operator.
    _switchableLineExpressionModes = determineSwitchableLineExpressionModes(globalState);
    _globalState = globalState;
    _line = line;
    // newFragment writes the replacement fragment into the line and swaps the holder field so both
    // stay in sync; fragmentSetFromUI re-derives the right operand's type and may mark both
    // operands viewed.
    _leftOperandHolder = ExpressionFragmentHolder.createHolderForFrag(_line.getLeftOperand(), LEGAL_LINE_EXPRESSION_MODES,
        new ExpressionFragmentHolder.FragmentChangeListener() {
          public void newFragment(ExpressionFragmentHolder<?, ?> holder) {
            _line.setLeftOperand(holder.getFragment());
            _leftOperandHolder = holder;
          }

          public void fragmentSetFromUI() {
            updateConstrainedTypes(false);
            markOperandsAsViewedIfFullValidLine();
          }
        }, _globalState);

    _rightOperandHolder = ExpressionFragmentHolder.createHolderForFrag(line.getRightOperand(), LEGAL_LINE_EXPRESSION_MODES,
        new ExpressionFragmentHolder.FragmentChangeListener() {
          public void newFragment(ExpressionFragmentHolder<?, ?> holder) {
            _line.setRightOperand(holder.getFragment());
            _rightOperandHolder = holder;
          }

          public void fragmentSetFromUI() {
            updateConstrainedTypes(false);
            markOperandsAsViewedIfFullValidLine();
          }
        }, _globalState);

    // Seeds the cache with a null key so the first validation that is not skipped always misses
    // and runs real validation.
    invalidateCaches();
  }

  private Set<ExpressionInputMode> determineSwitchableLineExpressionModes(GlobalRuleState state) {
    Set<ExpressionInputMode> switchableLineExpressionModes = state.getSwitchableLineExpressionModes();
    if (switchableLineExpressionModes == null) {
      switchableLineExpressionModes = SWITCHABLE_LINE_EXPRESSION_MODES_SUPERSET;
    }
    Preconditions.checkArgument(LEGAL_LINE_EXPRESSION_MODES.containsAll(switchableLineExpressionModes));
    return switchableLineExpressionModes;
  }


  public RuleConditionLine getLine() {
    return _line;
  }

  public RuleOperator getLineOperator() {
    return _line.getOperator();
  }

  public void setLineOperator(RuleOperator ruleOperator) {
    _line.setOperator(ruleOperator);
    updateOnOperatorChange();
  }

  public ExpressionFragmentHolder getLeftOperandHolder() {
    return _leftOperandHolder;
  }

  public ExpressionFragmentHolder getRightOperandHolder() {
    return _rightOperandHolder;
  }

  public void removeLine() {
    _line.removeAndCascade();
  }

  public String[] validate() {
    return validate(false);
  }

  public String[] validate(boolean forceValidation) {
    /*
     * Unless validation is shown or forced, just return no errors to skip validation.
     */
    if (!_globalState.getShowValidation() && !forceValidation) {
      BizRulesCounters.validation("RuleConditionLineHolder").skip();
      return NO_ERRORS;
    }

    // short-circuit if either of the operands have errors
    if (_leftOperandHolder.getHasErrors() || _rightOperandHolder.getHasErrors()) {
      BizRulesCounters.validation("RuleConditionLineHolder").skip();
      return NO_ERRORS;
    }

    String code = InternalMethods.asRuleConditionLineInternal(_line).getGosuText();
    // if line contains any rule variable, do not use the cache, otherwise the line
    // would get an old validation result
    if (!isOperandContainRuleVariable(_leftOperandHolder) && !isOperandContainRuleVariable(_rightOperandHolder) && code.equals(_validationCache.getFirst())) {
      BizRulesCounters.validation("RuleConditionLineHolder").hit();
    } else {
      BizRulesCounters.validation("RuleConditionLineHolder").miss();
      // Errors come from the line's own validation against the current context provider; the array
      // is cached with the text that produced it.
      List<String> errors = InternalMethods.asRuleConditionLineInternal(_line).validate(_contextDefinitionProvider);
      _validationCache = Pair.make(code, errors.toArray(new String[errors.size()]));
    }

    return _validationCache.getSecond();
  }

  private boolean isOperandContainRuleVariable(ExpressionFragmentHolder holder) {
    String gosuText;
    try {
      gosuText = InternalMethods.asExpressionFragmentInternal(holder.getFragment()).getGosuText();
    } catch (Exception e) {
      //i.e. it means the operand wasn't initialized yet.
      return false;
    }
    // Matches by plain substring, so a variable named rate counts as used in text such as
    // rateLimit; an operand whose text cannot be built yet counts as having none.
    return _contextDefinitionProvider.get().getVariableNames().stream().anyMatch(variableName -> gosuText.contains(variableName));
  }

  public boolean getHasErrors() {
    return getHasErrors(false);
  }

  /**
   * False whenever validation is neither shown nor forced, because validate then returns the empty
   * array.
   */
  public boolean getHasErrors(boolean forceValidation) {
    return validate(forceValidation).length > 0;
  }

  /**
   * The right operand is adjusted first so the type constraint below is computed against the
   * fragment it now holds.
   */
  private void updateOnOperatorChange() {
    updateRHSOnOperatorChange();
    updateConstrainedTypes(false);
    markOperandsAsViewedIfFullValidLine();
  }

  public void updateModeForFragment(ExpressionFragmentHolder holder, ExpressionInputMode mode) {
    holder.setMode(mode, false);
    updateConstrainedTypes(false);
    markOperandsAsViewedIfFullValidLine();
  }

  /**
   * Only the right operand is constrained, from the left operand and operator; with no operator
   * nothing changes.
   */
  private void updateConstrainedTypes(boolean initializing) {
    RuleOperator operator = _line.getOperator();
    if (operator == null) {
      return;
    }
    _rightOperandHolder.setConstrainedTypeBasedOnOpposingFragmentAndOperator(_leftOperandHolder, operator, initializing);
  }

  /**
   * Both operands are marked viewed only when the left is non-empty, the right is non-empty or not
   * needed, an operator is set and neither operand reports errors.
   */
  private void markOperandsAsViewedIfFullValidLine() {
    if (!isEmptyOperand(_leftOperandHolder) && (isNoRHSRequiredOperator() || !isEmptyOperand(_rightOperandHolder))) {
      if (_line.getOperator() != null) {
        if (!_leftOperandHolder.getHasErrors() && !_rightOperandHolder.getHasErrors()) {
          _leftOperandHolder.markViewed();
          _rightOperandHolder.markViewed();
        }
      }
    }
  }

  /**
   * A null fragment is empty; otherwise the fragment must both count as empty for validation and
   * actually be empty.
   */
  private boolean isEmptyOperand(ExpressionFragmentHolder holder) {
    ExpressionFragment frag = holder.getFragment();
    if (frag == null) {
      return true;
    }
    GosuTextBuilder fragInternal = InternalMethods.asExpressionFragmentInternal(frag);
    return fragInternal.countsAsEmptyForValidation() && fragInternal.isEmpty();
  }

  private void updateRHSOnOperatorChange() {
    RuleOperator operator = _line.getOperator();
    if (operator == null) {
      return;
    }
    // Contains operators force the contains mode; any other operator turns a leftover contains
    // fragment back into a formula.
    if (operator == RuleOperator.TC_CONTAINS || operator == RuleOperator.TC_DOESNOTCONTAIN) {
      _rightOperandHolder.setMode(ExpressionInputMode.contains, false);
    } else {
      if (_rightOperandHolder.getFragment() instanceof ContainsExpressionFragment) {
        _rightOperandHolder.setMode(ExpressionInputMode.formula, false);
      }
    }
    // Operators without a right side stash its value and clear it; switching back to one that
    // needs it restores the stash, e.g. 5 is kept while an is-null style operator is chosen and
    // refilled afterwards.
    if (isNoRHSRequiredOperator()) {
      if (_rightOperandHolder.getFragment() != null) {
        _lastUsedRHSValue = _rightOperandHolder.getValue();
        _rightOperandHolder.setFragment(null);
        _rightOperandHolder.setMode(ExpressionInputMode.formula, false);
      }
    } else {
      if (_rightOperandHolder.getFragment() == null) {
        _rightOperandHolder.setValue(_lastUsedRHSValue);
        _lastUsedRHSValue = null;
      }
    }
  }

  /**
   * The provider goes to both operand holders before the constraint is recomputed, so the type
   * check uses the new context.
   */
  public void setContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider, boolean initializing) {
    this._contextDefinitionProvider = contextDefinitionProvider;
    _leftOperandHolder.setContextDefinitionProvider(contextDefinitionProvider, initializing);
    _rightOperandHolder.setContextDefinitionProvider(contextDefinitionProvider, initializing);
    this.updateConstrainedTypes(initializing);
  }

  public boolean isNoRHSRequiredOperator() {
    return RuleConditionLineGosuTextBuilder.isNoRHSRequiredOperator(_line);
  }

  public boolean shouldShowRHSModeSwitchMenu() {
    // The menu is hidden when no right side is needed or the right holder is in contains mode,
    // which the operator alone decides.
    return !isNoRHSRequiredOperator() && !(getRightOperandHolder() instanceof ContainsExpressionFragmentHolder);
  }

  private void invalidateCaches() {
    _validationCache = Pair.make((String) null, NO_ERRORS);
  }

  public Set<ExpressionInputMode> getSwitchableLineExpressionModes() {
    return _switchableLineExpressionModes;
  }

  /**
   * Returns a Set of ExpressionInputModes which contains the superset of modes that
   * can be selected for a line. The lookup mode is included only when the BizRules
   * plugin has lookup enabled.
   *
   * @return the enum set of possible modes
   */
  public static Set<ExpressionInputMode> getSwitchableLineExpressionModesSuperSet() {
    // Contains is left out on purpose: it is set by choosing a contains operator, not from the
    // mode menu.
    List<ExpressionInputMode> modeList = new ArrayList<>(Arrays.asList(
        ExpressionInputMode.formula,
        ExpressionInputMode.lastsavedvalue,
        ExpressionInputMode.sum,
        ExpressionInputMode.count
    ));

    if (((IBizRulesPlugin) Plugins.get(IBizRulesPlugin.class)).isLookupEnabled()) {
      modeList.add(ExpressionInputMode.lookup);
    }

    return Sets.immutableEnumSet(modeList);
  }
}
