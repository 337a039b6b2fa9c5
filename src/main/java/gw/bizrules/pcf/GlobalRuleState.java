/*
 * Holds the rule-editing settings that fragment holders read through getGlobalState(): UI configs
 * per action key, switchable expression modes, whether validation errors show, an optional
 * pretty-print scope override, the rule version and the page controller. copy() builds a second
 * state that can have its flag and override changed without touching the source.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.Rule;
import entity.RuleCondition;
import entity.RuleVersion;

import java.util.Map;
import java.util.Set;

import typekey.RuleActionKey;

/**
 * State that can differ between the top-level rule being edited and sub-rules.
 */
class GlobalRuleState {
  private final Set<ExpressionInputMode> _switchableLineExpressionModes;
  private final Map<RuleActionKey, CommandDefinitionUIConfig> _uiConfigs;
  /**
   * Starts true; the constructor sets it to true again, so validation shows until
   * setShowValidation(false) is called.
   */
  private boolean _showValidationErrors = true;
  /**
   * When null, getFullPrettyPrintScope uses the condition passed to it instead.
   */
  private GosuTextBuilder _fullPrettyPrintScopeOverride;
  private RuleVersion _ruleVersion;
  private RulePageController _rulePageController;

  public GlobalRuleState(RuleVersion ruleVersion, Map<RuleActionKey, CommandDefinitionUIConfig> uiConfigs, Set<ExpressionInputMode> switchableLineExpressionModes, RulePageController rulePageController) {
    _ruleVersion = ruleVersion;
    _uiConfigs = uiConfigs;
    _switchableLineExpressionModes = switchableLineExpressionModes;
    _showValidationErrors = true;
    _rulePageController = rulePageController;
  }

  public GlobalRuleState copy() {
    // The constructor stores references, so the copy shares the same map, set, controller and rule
    // version objects with the source.
    GlobalRuleState copy = new GlobalRuleState(_ruleVersion, getUIConfigs(), getSwitchableLineExpressionModes(), _rulePageController);
    // Carries over the current flag and override, which the constructor alone would reset to true
    // and null.
    copy.setShowValidation(getShowValidation());
    copy.setFullPrettyPrintScopeOverride(_fullPrettyPrintScopeOverride);
    return copy;
  }

  public Map<RuleActionKey, CommandDefinitionUIConfig> getUIConfigs() {
    return _uiConfigs;
  }

  public void setShowValidation(boolean showValidation) {
    _showValidationErrors = showValidation;
  }

  public boolean getShowValidation() {
    return _showValidationErrors;
  }

  public RulePageController getRulePageController() {
    return _rulePageController;
  }

  public Set<ExpressionInputMode> getSwitchableLineExpressionModes() {
    return _switchableLineExpressionModes;
  }

  public Rule getRule() {
    // _ruleVersion must be non-null; neither the constructor nor copy() checks it.
    return _ruleVersion.getRule();
  }

  public void setFullPrettyPrintScopeOverride(GosuTextBuilder fullPrettyPrintScope) {
    _fullPrettyPrintScopeOverride = fullPrettyPrintScope;
  }

  public GosuTextBuilder getFullPrettyPrintScope(RuleCondition condition) {
    return _fullPrettyPrintScopeOverride == null ? InternalMethods.asRuleConditionInternal(condition) : _fullPrettyPrintScopeOverride;
  }

  public boolean isNewlyCreatedRule() {
    // A new version that has parents is not counted as a newly created rule.
    return _ruleVersion.isNew() && _ruleVersion.getParents().isEmpty();
  }
}
