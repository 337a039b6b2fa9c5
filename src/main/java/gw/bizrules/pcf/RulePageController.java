/*
 * Runs the rule editing page: it builds one GlobalRuleState from the rule version and shares it,
 * with the page location and a context definition provider, with three sub-controllers for
 * variables, conditions and commands. The provider is found from the rule's context definition key
 * and cached. When the key changes, contextStateChanged reloads context help and passes the
 * current provider to all three sub-controllers. Validation flags live in the global state, and
 * the page reports errors when any sub-controller does.
 */
package gw.bizrules.pcf;

import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;

import entity.Rule;
import entity.RuleVersion;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.bizrules.contexthelp.BizRulesContextHelpGUIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import pcf.api.Location;

import typekey.RuleActionKey;
import typekey.RuleContextDefinitionKey;

public class RulePageController implements ScopedValidatable {

  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;
  private final GlobalRuleState _globalState;
  private final ConditionBuilderController _conditionBuilderController;
  private final CommandDefinitionController _commandDefinitionController;
  private final RuleVariableController _ruleVariableController;
  private final Location _location;
  /**
   * Cached provider. It stays null until the first getContextDefinitionProvider call, and is
   * replaced whenever its definition's key no longer matches the rule's key.
   */
  private RuleContextDefinitionProvider _ruleContextDefinitionProvider = null;

  public RulePageController(RuleVersion ruleVersion, Map<RuleActionKey, CommandDefinitionUIConfig> commands, Location location, Set<ExpressionInputMode> switchableLineExpressionModes) {
    _location = location;
    // The global state has to be built first, because getRule reads the rule from it and each
    // sub-controller below takes it.
    _globalState = new GlobalRuleState(ruleVersion, commands, switchableLineExpressionModes, this);
    _ruleVariableController = new RuleVariableController(getRule(), _globalState, _location, getContextDefinitionProvider());
    // The third argument is true unless the rule is newly created.
    _conditionBuilderController = new ConditionBuilderController(ruleVersion.getRule().getRuleCondition(), true, !_globalState.isNewlyCreatedRule(), _globalState);
    _conditionBuilderController.initializeLocation(location);
    _conditionBuilderController.setContextDefinitionProvider(getContextDefinitionProvider(), true);
    _commandDefinitionController = new CommandDefinitionController(getRule(), _globalState, _location, getContextDefinitionProvider());
    initBizRulesContextHelp();
  }


  void initBizRulesContextHelp() {
    BizRulesContextHelpGUIHelper.initHelp(getContextDefinitionProvider());
  }

  public ConditionBuilderController getConditionBuilderController() {
    return _conditionBuilderController;
  }

  public CommandDefinitionController getCommandDefinitionController() {
    return _commandDefinitionController;
  }

  public RuleVariableController getRuleVariableController() {
    return _ruleVariableController;
  }

  public void setRuleContextDefinitionKey(RuleContextDefinitionKey value) {
    RuleContextDefinitionKey oldKey = this.getRule().getRuleContextDefinitionKey();
    this.getRule().setRuleContextDefinitionKey(value);
    // Keys are compared by reference. Setting the key the rule already holds only stores it again
    // and does not push anything to the sub-controllers.
    if (value != oldKey) {
      this.contextStateChanged();
    }
  }

  public void contextStateChanged() {
    initBizRulesContextHelp();
    // The provider is fetched once, which refreshes the cache if the key changed, and the same
    // instance goes to all three sub-controllers. Context help is reloaded before it.
    RuleContextDefinitionProvider contextDefinitionProvider = this.getContextDefinitionProvider();
    _ruleVariableController.setContextDefinitionProvider(contextDefinitionProvider);
    _conditionBuilderController.setContextDefinitionProvider(contextDefinitionProvider, false);
    _commandDefinitionController.setContextDefinitionProvider(contextDefinitionProvider);
  }


  public RuleContextDefinitionKey getRuleContextDefinitionKey() {
    return getRule().getRuleContextDefinitionKey();
  }

  public String getRuleContextDefinitionKeyDescription() {
    RuleContextDefinitionKey key = getRuleContextDefinitionKey();
    // With no key set, the description is empty and no provider lookup happens.
    if (key == null) {
      return "";
    }
    // A non-blank description on the key wins. Only a blank one falls through to listing names
    // from the context definition.
    String desc = key.getDescription();
    if (!StringUtils.isBlank(desc)) {
      return desc;
    }
    else {
      // return just fields that are available here..
      IRuleContextDefinition contextDef = this.getContextDefinitionProvider().get();
      // The names are copied into a new list so they can be sorted in place. For example, names
      // account and policy in any order give "account, policy" inside the localized message.
      List<String> fieldNames = new ArrayList<String>(contextDef.getSymbolAndVariableNames());
      Collections.sort(fieldNames);
      return DisplayKey.get("BizRules.ContextInputSet.AvailableSymbols", StringUtils.join(fieldNames, ", "));
    }
  }


  private RuleContextDefinitionProvider getContextDefinitionProvider() {
    // The provider is reloaded when none is cached yet or when the cached definition's key differs
    // by reference from the rule's current key. A key change is therefore picked up lazily on the
    // next call.
    if (_ruleContextDefinitionProvider == null || _ruleContextDefinitionProvider.get().getKey() != getRuleContextDefinitionKey()) {
      _ruleContextDefinitionProvider = RuleContextDefinitionProviders.forKey(getRuleContextDefinitionKey());
    }
    return _ruleContextDefinitionProvider;
  }

  /**
   * Returns the Rule holder object for this session
   */
  public Rule getRule() {
    return this._globalState.getRule();
  }


  @Override
  public boolean getShowValidationErrors() {
    return _globalState.getShowValidation(); // globally
  }

  @Override
  public void setShowValidationErrors(boolean showValidationErrors) {
    _globalState.setShowValidation(showValidationErrors);
  }

  @Override
  public boolean getHasErrorsInScope() {
    // The checks short-circuit: variables first, then the condition builder, then commands,
    // stopping at the first one that reports errors.
    return _ruleVariableController.getHasErrorsInScope() ||
            _conditionBuilderController.getHasErrorsInScope() ||
            _commandDefinitionController.getHasErrorsInScope();
  }

  @Override
  public boolean getShowValidationButtonIfNoErrorsInScope() {
    // The validation button is offered only for rules that were not newly created.
    return !_globalState.isNewlyCreatedRule();
  }

}
