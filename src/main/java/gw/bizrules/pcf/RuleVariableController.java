/*
 * Keeps one RuleVariableHolder per rule variable, in the rule's own order, and gives each holder
 * the shared global state, the page location and the current context definition provider. Adding
 * and removing variables go through both the rule entity and the holder list. Removing also takes
 * the variable out of the context definition and resets the selection. Show-validation flags are
 * read from and written to the shared global state.
 */
package gw.bizrules.pcf;

import entity.Rule;
import entity.RuleVariable;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import pcf.api.Location;

/**
 * Controller/state holder for a cached respresentation of rule variables. This has some methods to perform some manipulations on rule variables and its parts
 * apart from the actual entity model.
 */

public class RuleVariableController implements ScopedValidatable {

  private final GlobalRuleState _globalState;
  private final List<RuleVariableHolder> _ruleVariableHolders;
  private final Location _location;
  private final Rule _rule;
  /**
   * Replaced when the page's context key changes, and pushed to every existing holder.
   */
  private RuleContextDefinitionProvider _contextDefinitionProvider;

  /**
   * The set is ordered by the variables' order numbers, so two holders with the same order number
   * count as a single entry for isLineChecked.
   */
  private TreeSet<RuleVariableHolder> _lastSelectedLines;

  public RuleVariableController(Rule rule, GlobalRuleState globalState, Location location, RuleContextDefinitionProvider contextDefinitionProvider) {
    _location = location;
    _globalState = globalState;
    _rule = rule;
    _contextDefinitionProvider = contextDefinitionProvider;
    // The provider field is assigned just above because initRuleVariable reads it while each
    // holder is built here.
    _ruleVariableHolders = _rule.getOrderedRuleVariables().stream()
            .map(this::initRuleVariable)
            .collect(Collectors.toList());
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
    // Every holder is validated once at construction, with false passed to validate.
    validateAllHolders();
  }

  public List<RuleVariableHolder> getRuleVariableHolders() {
    return Collections.unmodifiableList(_ruleVariableHolders);
  }

  public RuleVariableHolder addRuleVariable() {
    // The variable is appended to the rule entity first, and its holder then goes to the end of
    // the list, keeping both in the same order.
    RuleVariable def = _rule.appendRuleVariable();
    final RuleVariableHolder holder = initRuleVariable(def);
    _ruleVariableHolders.add(holder);
    return holder;
  }

  public void removeRuleVariable(RuleVariableHolder ruleVariableHolder) {
    ruleVariableHolder.remove();
    _ruleVariableHolders.remove(ruleVariableHolder);
    ruleVariableHolder.removeVariableFromContextDefinition();
    // After any removal, the selection is reset to a new empty set with the same ordering.
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
  }

  public void setContextDefinitionProvider(RuleContextDefinitionProvider contextDefinitionProvider) {
    _contextDefinitionProvider = contextDefinitionProvider;
    if (_ruleVariableHolders != null) {
      for (RuleVariableHolder holder : _ruleVariableHolders) {
        holder.setContextDefinitionProvider(this._contextDefinitionProvider);
      }
    }
  }

  public boolean isLineChecked(RuleVariableHolder ruleVariableHolder) {
    return _lastSelectedLines.contains(ruleVariableHolder);
  }

  private RuleVariableHolder initRuleVariable(RuleVariable ruleVariable) {
    RuleVariableHolder holder = new RuleVariableHolder(ruleVariable, _location, _globalState, _contextDefinitionProvider);
    // The provider goes both into the constructor and through the setter.
    holder.setContextDefinitionProvider(_contextDefinitionProvider);
    return holder;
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
  public boolean getShowValidationButtonIfNoErrorsInScope() {
    return !_globalState.isNewlyCreatedRule();
  }

  @Override
  public boolean getHasErrorsInScope() {
    // returns if any of the variables are invalid
    if (_ruleVariableHolders == null) {
      return false;
    }

    for (RuleVariableHolder holder : _ruleVariableHolders) {
      // Each holder's own errors and its expression fragment's errors are checked, both with true.
      // The loop returns at the first failing holder, and an empty list yields false.
      if (holder.getHasErrors(true) || holder.getExpressionFragHolder().getHasErrors(true)) {
        return true;
      }
    }
    return false;
  }

  public void validateAllHolders() {
    _ruleVariableHolders.forEach(holder -> holder.validate(false ));
  }

  private Comparator<RuleVariableHolder> ascendingLinesComparator() {
    // The variable's order number is the only sort key.
    return Comparator.comparing(uiHolder -> (uiHolder.getVariable().getOrderNumber()));
  }
}
