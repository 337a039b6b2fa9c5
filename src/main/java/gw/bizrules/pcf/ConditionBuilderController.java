/*
 * Backs an editor for one rule condition made of ordered lines, keeping a holder list parallel to
 * the condition's ordered lines so that index i in `_conditionLineHolders` is the holder for line
 * i. Add, remove and move operations change the entity and the holder list together, then
 * invalidate the page's line iterators so they re-read the holders. Validation of the whole
 * condition is cached by its generated Gosu text and reset whenever the context provider changes.
 * `initializeLocation` must be called before any redraw or validation, since both read
 * `_location`.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.elnovio.bizrules.codegenerator.GosuTextBuilder;
import com.elnovio.bizrules.pcf.BizRulesCounters;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorOfTypeFindCriteria;
import com.elnovio.pl.web.iterator.IteratorWidget;

import entity.ConditionExpressionFragment;
import entity.Rule;
import entity.RuleCondition;
import entity.RuleConditionLine;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

import pcf.api.Location;

import typekey.RuleConditionType;

public class ConditionBuilderController implements ScopedValidatable {

  /**
   * Returned when validation is skipped or finds nothing.
   */
  private static final String[] NO_ERRORS = ArrayUtils.EMPTY_STRING_ARRAY;
  private static final RuleConditionLineHolder[] NO_RULE_CONDITION_LINE_HOLDERS = new RuleConditionLineHolder[0];

  private final RuleCondition _condition;
  private final boolean _alwaysTrueConditionTypeVisible;
  private final boolean _viewed;
  /**
   * Rebuilt from the entity by `initLineHolders`; every add, remove and swap must keep its order
   * equal to the condition's ordered lines.
   */
  private List<RuleConditionLineHolder> _conditionLineHolders;
  /**
   * Shared with the line holders; replaced by a copy only in `setFullPrettyPrintScope`.
   */
  private GlobalRuleState _globalState;
  private ConditionExpressionFragment _highlightedPrettyPrintScope;
  private RuleContextDefinitionProvider _contextDefinitionProvider;
  /**
   * Holds the Gosu text last validated and the errors found for it; a null first value forces the
   * next validation to run.
   */
  private Pair<String, String[]> _validationCache;

  /**
   * Sorted by line order number when filled, so holders with equal order numbers count as one.
   */
  private TreeSet<RuleConditionLineHolder> _lastSelectedLines;
  private Location _location;

  public ConditionBuilderController(RuleCondition condition, boolean alwaysTrueConditionTypeVisible, boolean viewed,
                                    GlobalRuleState globalState) {
    _globalState = globalState;
    _condition = condition;
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
    // Holders built while initializing get no context provider; it arrives later through
    // `setContextDefinitionProvider`.
    initLineHolders(true);
    // Sets the cache key to null so the first validation always runs.
    invalidateCaches();
    _alwaysTrueConditionTypeVisible = alwaysTrueConditionTypeVisible;
    _viewed = viewed;
  }

  private void initLineHolders(boolean initializing) {
    _conditionLineHolders = _condition.getOrderedRuleConditionLines().stream()
            .map(line -> initRuleConditionLineHolder(line, initializing)).collect(Collectors.toList());
  }

  public ConditionBuilderController initializeLocation(Location location) {
    _location = location;
    return this;
  }

  public List<RuleConditionLineHolder> getConditionLineHolders() {
    return Collections.unmodifiableList(_conditionLineHolders);
  }

  public void setContextDefinitionProvider(RuleContextDefinitionProvider provider, boolean initializing) {
    _contextDefinitionProvider = provider;
    // Cached errors depend on the provider, so they are dropped before the holders see the new
    // one.
    invalidateCaches();
    for (RuleConditionLineHolder holder : _conditionLineHolders) {
      holder.setContextDefinitionProvider(_contextDefinitionProvider, initializing);
    }
  }

  public RuleContextDefinitionProvider getRuleContextDefinitionProvider() {
    return _contextDefinitionProvider;
  }

  public RuleConditionType getRuleConditionType() {
    return _condition.getType();
  }

  public void setRuleConditionType(RuleConditionType type) {
    _condition.setType(type);
  }

  public Rule getRule() {
    return InternalMethods.asRuleConditionInternal(_condition).getRule();
  }

  public boolean getShowValidationErrors() {
    return _globalState.getShowValidation();
  }

  public void setShowValidationErrors(boolean showValidationErrors) {
    _globalState.setShowValidation(showValidationErrors);
  }

  /**
   * Whole-condition errors show only when validation display is on, the type is not always-true,
   * and no line or operand has errors of its own, so line errors take precedence.
   */
  public String[] validate() {
    if (_globalState.getShowValidation() && _condition.getType() != RuleConditionType.TC_ALWAYSTRUE &&
            !conditionLinesHaveErrors(false)) {
      return validateInternal();
    }
    return NO_ERRORS;
  }

  /**
   * Unlike `validate`, this forces line-level checks and ignores the display flag.
   */
  public boolean getHasErrorsInScope() {
    return _condition.getType() != RuleConditionType.TC_ALWAYSTRUE && (conditionLinesHaveErrors(true)
            || validateInternal().length > 0);
  }

  public boolean getShowValidationButtonIfNoErrorsInScope() {
    return _viewed;
  }

  public String[] getReadOnlyConditionErrors() {
    if (getShowValidationErrors()) {
      // An empty condition reports the empty message even if other errors exist.
      if (InternalMethods.asRuleConditionInternal(_condition).isEmpty()) {
        return new String[]{DisplayKey.get("BizRules.Validation.EmptyCondition")};
      }
      else if (getHasErrorsInScope()) {
        return new String[]{DisplayKey.get("BizRules.ConditionBuilderPanelSet.PrettyPrint.ConditionHasErrors")};
      }
    }

    return NO_ERRORS;
  }

  private String[] validateInternal() {
    // Skips validation for always-true conditions, and for an empty condition that is being edited
    // and has not yet been viewed, so a fresh blank condition shows no errors.
    if (_condition.getType() != RuleConditionType.TC_ALWAYSTRUE &&
            (!_location.isInEditMode() || _viewed || !InternalMethods.asRuleConditionInternal(_condition).isEmpty())) {
      String code = InternalMethods.asRuleConditionInternal(_condition).getGosuText();
      // Comparing against a null key is always false, so an invalidated cache always misses.
      if (!code.equals(_validationCache.getFirst())) { //no need to do duplicate validation
        BizRulesCounters.validation("ConditionBuilderController").miss();
        List<String> errors = InternalMethods.asRuleConditionInternal(_condition).validate(getRuleContextDefinitionProvider());
        _validationCache = Pair.make(code, errors.toArray(new String[errors.size()]));
      } else {
        BizRulesCounters.validation("ConditionBuilderController").hit();
      }
      return _validationCache.getSecond();
    } else {
      BizRulesCounters.validation("ConditionBuilderController").skip();
      return NO_ERRORS;
    }
  }

  /**
   * Stops at the first line whose own check or either operand's check reports errors.
   */
  private boolean conditionLinesHaveErrors(boolean forceValidation) {
    for (RuleConditionLineHolder line : _conditionLineHolders) {
      if (line.getHasErrors(forceValidation) || line.getLeftOperandHolder().getHasErrors(forceValidation)
              || line.getRightOperandHolder().getHasErrors(forceValidation)) {
        return true;
      }
    }
    return false;
  }

  public void removeLine(RuleConditionLineHolder lineHolder) {
    lineHolder.removeLine();
    _condition.removeLineAndUpdateLineNumbers(lineHolder.getLine());
    _conditionLineHolders.remove(lineHolder);
    // Drops the selection after a removal.
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
  }

  /**
   * Requires at least one selected holder unless `addAtTheEnd` is true, because `first()` fails on
   * an empty set.
   */
  public RuleConditionLineHolder[] addNewLine(RuleConditionLineHolder[] selectedLineHolders, boolean addAtTheEnd) {
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
            _lastSelectedLines.addAll(Arrays.asList(selectedLineHolders));
    int lineNumber=0;
    if(addAtTheEnd) {
      lineNumber = _condition.getOrderedRuleConditionLines().size();
    }else{
      // Inserts after the selected line with the lowest order number; with lines at indices 1 and
      // 3 selected, the new line goes to index 2.
      lineNumber = _condition.getOrderedRuleConditionLines().indexOf(_lastSelectedLines.first().getLine())+1;
    }
    createAndAddNewLine(lineNumber);
    redrawConditionLines();
    return NO_RULE_CONDITION_LINE_HOLDERS;
  }

  private RuleConditionLineHolder createAndAddNewLine(int lineNumber) {
    RuleConditionLine newLine = _condition.createLineAndInsertAt(lineNumber);
    RuleConditionLineHolder newLineHolder = initRuleConditionLineHolder(newLine, false);
    // Inserted at the same index as the entity line to keep the two lists aligned.
    _conditionLineHolders.add(lineNumber, newLineHolder);
    return newLineHolder;
  }

  public boolean isAdvancedCondition(){
    return _condition.getType()==RuleConditionType.TC_ADVANCED;
  }

  /**
   * Walks the selection top-down and moves each line up one place, unless the line directly above
   * is a selected line that could not move. For example, with lines at 0 and 1 selected, neither
   * moves. With lines at 0, 2 and 3 selected, 0 stays while 2 and 3 move to 1 and 2.
   */
  public void moveLinesUp(RuleConditionLineHolder[] selectedLineHolders) {
    _lastSelectedLines = new TreeSet<>(ascendingLinesComparator());
    _lastSelectedLines.addAll(Arrays.asList(selectedLineHolders));
    int lastPosition = -1;
    for (RuleConditionLineHolder line : _lastSelectedLines) {
      // Recomputed on each pass because earlier swaps change positions.
      int lineNumber = _condition.getOrderedRuleConditionLines().indexOf(line.getLine());
      if (lineNumber > lastPosition + 1) {
        swapLineNumbers(line, _conditionLineHolders.get(lineNumber - 1));
        lastPosition = lineNumber - 1;
      } else {
        lastPosition = lineNumber;
      }
    }
    redrawConditionLines();
  }

  /**
   * Mirror of `moveLinesUp`, walked bottom-up. With four lines and 1 and 3 selected, 3 stays at
   * the bottom and 1 swaps with 2.
   */
  public void moveLinesDown(RuleConditionLineHolder[] selectedLineHolders) {
    _lastSelectedLines = new TreeSet<>(descendingLinesComparator());
    _lastSelectedLines.addAll(Arrays.asList(selectedLineHolders));
    int lastPosition = _conditionLineHolders.size();
    for (RuleConditionLineHolder line : _lastSelectedLines) {
      int lineNumber = _condition.getOrderedRuleConditionLines().indexOf(line.getLine());
      if (lineNumber < lastPosition - 1) {
        swapLineNumbers(line, _conditionLineHolders.get(lineNumber + 1));
        lastPosition = lineNumber + 1;
      } else {
        lastPosition = lineNumber;
      }
    }
    redrawConditionLines();
  }

  public boolean canMoveUp(RuleConditionLineHolder line) {
    return _condition.getOrderedRuleConditionLines().indexOf(line.getLine()) > 0;
  }

  public boolean canMoveDown(RuleConditionLineHolder line) {
    return _condition.getOrderedRuleConditionLines().indexOf(line.getLine()) < _conditionLineHolders.size() - 1;
  }

  public boolean isLineChecked(RuleConditionLineHolder lineHolder) {
    return _lastSelectedLines.contains(lineHolder);
  }

  private boolean _showPrettyPrint = true;

  public boolean isShowPrettyPrint() {
    return _showPrettyPrint;
  }

  public void setShowPrettyPrint(boolean showPrettyPrint) {
    _showPrettyPrint = showPrettyPrint;
  }

  /**
   * Copies the global state so the override does not reach other users of the shared state. The
   * holders are rebuilt because each one keeps the state it was built with.
   */
  public void setFullPrettyPrintScope(GosuTextBuilder scope) {
    _globalState = _globalState.copy();
    _globalState.setFullPrettyPrintScopeOverride(scope);
    initLineHolders(false);
  }

  public void setHighlightedPrettyPrintScope(ConditionExpressionFragment highlightedPrettyPrintScope) {
    _highlightedPrettyPrintScope = highlightedPrettyPrintScope;
  }

  public String prettyPrint() {
    return _globalState.getFullPrettyPrintScope(_condition).getHtmlText(_highlightedPrettyPrintScope);
  }

  public String formattedDisplayText() {
    return _globalState.getFullPrettyPrintScope(_condition).getFormattedDisplayText();
  }

  public boolean isAlwaysTrueConditionTypeVisible() {
    return _alwaysTrueConditionTypeVisible;
  }

  /**
   * Takes the target index before removal, so the same code serves both directions. Moving up from
   * 2 to 1 puts `first` at 1. Moving down from 1 to 2, the removal shifts `second` to 1 and
   * `first` lands at 2, after it.
   */
  private void swapLineNumbers(RuleConditionLineHolder first, RuleConditionLineHolder second) {
    int secondLineNumber = _condition.getOrderedRuleConditionLines().indexOf(second.getLine());
    _conditionLineHolders.remove(first);
    _conditionLineHolders.add(secondLineNumber, first);
    InternalMethods.asRuleConditionInternal(_condition).move(first.getLine(), second.getLine());
  }

  private Comparator<RuleConditionLineHolder> ascendingLinesComparator() {
    return Comparator.comparing(h -> h.getLine().getOrderNumber());
  }

  private Comparator<RuleConditionLineHolder> descendingLinesComparator() {
    return ascendingLinesComparator().reversed();
  }

  /**
   * Holders created after construction take the current provider straight away.
   */
  private RuleConditionLineHolder initRuleConditionLineHolder(RuleConditionLine line, boolean initializing) {
    RuleConditionLineHolder ruleConditionLineHolder = new RuleConditionLineHolder(line, _globalState);
    if (!initializing) {
      ruleConditionLineHolder.setContextDefinitionProvider(getRuleContextDefinitionProvider(), false);
    }
    return ruleConditionLineHolder;
  }

  private void redrawConditionLines() {
    redrawIterator(RuleConditionLineHolder.class);
  }

  /**
   * Finds iterator widgets for the given row type under the location's widget and drops their
   * cached rows, so the next render calls `getConditionLineHolders` again; the assertion expects
   * exactly two such iterators on the page.
   */
  private void redrawIterator(Class<?> iteratorClass) {
    Preconditions.checkState(_location != null, "Location was never initialized via initializeLocation()");
    IType iteratorType = TypeSystem.get(iteratorClass);
    List iterators = PCFElementFindUtil.findDescendentsByCriteria(PCFTypeUtil.getLocationWidget(_location),
            new IteratorOfTypeFindCriteria(iteratorType));
    assert iterators.size() == 2;
    for (Object iterator : iterators) {
      ((IteratorWidget) iterator).invalidateIteratorData();
    }
  }

  private void invalidateCaches() {
    _validationCache = Pair.make(null, NO_ERRORS);
  }
}
