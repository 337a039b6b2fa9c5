/*
 * Keeps the ordered command definitions of a rule editable on a page, with one holder per
 * RuleCommandDefinition in the same order as the rule's ordered definitions. Each holder gets a
 * context definition provider narrowed to the rule's variables, and replacing the provider pushes
 * the new one to every holder. Moving lines reorders both the holder list and the entities,
 * remembers the selection for checkbox state, and invalidates the page iterator so rows redraw.
 * Validation flags live in the shared GlobalRuleState, and errors are gathered from every holder
 * and its parameter holders.
 */
package gw.bizrules.pcf;

import com.google.common.base.Preconditions;
import com.elnovio.bizrules.context.provider.RuleContextDefinitionProviders;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorOfTypeFindCriteria;
import com.elnovio.pl.web.iterator.IteratorWidget;

import entity.Rule;
import entity.RuleCommandDefinition;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import pcf.api.Location;

import typekey.RuleActionKey;

public class CommandDefinitionController implements ScopedValidatable {

  private final GlobalRuleState _globalState;
  /**
   * This list must stay index-aligned with _rule.getOrderedRuleCommandDefinitions(), because the
   * move methods take an index from the rule's list and use it on this list.
   */
  private final List<RuleCommandDefinitionHolder> _commandDefinitionHolders;
  private final Location _location;
  private final Rule _rule;
  private RuleContextDefinitionProvider _contextDefinitionProvider;
  /**
   * Holds the lines selected in the last move, ordered by order number; isLineChecked reads from
   * it.
   */
  private TreeSet<RuleCommandDefinitionHolder> _lastSelectedLines;

  public CommandDefinitionController(Rule rule,
                                     GlobalRuleState globalState,
                                     Location location,
                                     RuleContextDefinitionProvider contextDefinitionProvider) {
    _location = location;
    _globalState = globalState;
    _rule = rule;
    _contextDefinitionProvider = contextDefinitionProvider;
    // Holders for existing definitions are built with initializing set to true; lines added later
    // pass false.
    _commandDefinitionHolders = _rule.getOrderedRuleCommandDefinitions().stream()
        .map(command -> initRuleCommandDefinition(command, true))
        .collect(Collectors.toList());
    _lastSelectedLines = new TreeSet<RuleCommandDefinitionHolder>(ascendingLinesComparator());
  }

  public List<RuleCommandDefinitionHolder> getCommandDefinitionHolders() {
    return Collections.unmodifiableList(_commandDefinitionHolders);
  }

  /**
   * Creates a new command definition and a corresponding holder.
   * @return the new holder.
   */
  public RuleCommandDefinitionHolder addCommandDefinition() {
    var def = _rule.appendRuleCommandDefinition();
    var holder = initRuleCommandDefinition(def, false);
    // When exactly one action key is possible, it is preselected for the new line.
    if (holder.getAllRuleActionKeys().size() == 1) {
        holder.setRuleActionKey((RuleActionKey) holder.getAllRuleActionKeys().get(0));
    }
    _commandDefinitionHolders.add(holder);
    return holder;
  }

  public void removeCommandDefinition(RuleCommandDefinitionHolder holder) {
    holder.remove();
    _commandDefinitionHolders.remove(holder);
    // The selection is cleared because the removed holder may have been part of it.
    _lastSelectedLines = new TreeSet<RuleCommandDefinitionHolder>(ascendingLinesComparator());
  }

  public void setContextDefinitionProvider(RuleContextDefinitionProvider provider) {
    _contextDefinitionProvider = provider;

    RuleContextDefinitionProvider filteredProvider = filteredContextDefinitionProvider();

    if (_commandDefinitionHolders != null) {
      for (RuleCommandDefinitionHolder holder: _commandDefinitionHolders) {
        // The filtered provider is computed once above and shared by every holder.
        holder.setContextDefinitionProvider(filteredProvider, false);
      }
    }
  }

  public boolean isLineChecked(RuleCommandDefinitionHolder lineHolder) {
    return _lastSelectedLines.contains(lineHolder);
  }

  private RuleCommandDefinitionHolder initRuleCommandDefinition(RuleCommandDefinition commandDefinition, boolean initializing) {
    RuleCommandDefinitionHolder holder = new RuleCommandDefinitionHolder(commandDefinition, _location, _globalState);
    holder.setContextDefinitionProvider(filteredContextDefinitionProvider(), initializing);
    return holder;
  }

  /** The provider holders get: the page's, narrowed to the rule's ordered variables. */
  private RuleContextDefinitionProvider filteredContextDefinitionProvider() {
    // Variables are taken from the global state's rule rather than from _rule.
    return RuleContextDefinitionProviders.filteredVariablesForCommandDefinition(
        _contextDefinitionProvider, _globalState.getRule().getOrderedRuleVariables());
  }

  /**
   * Moves each selected line one position up; lines already packed at the top stay in place.
   */
  public void moveLinesUp(RuleCommandDefinitionHolder[] selectedLineHolders) {
    // Selected lines are processed top-down, so each one can move into the slot freed just above
    // it.
    _lastSelectedLines = new TreeSet<RuleCommandDefinitionHolder>(ascendingLinesComparator());
    _lastSelectedLines.addAll(Arrays.asList(selectedLineHolders));
    int lastPosition = -1;
    for (var line: _lastSelectedLines) {
      int lineNumber = _rule.getOrderedRuleCommandDefinitions().indexOf(line.getCommandDefinition());
      if (lineNumber > lastPosition + 1) {
        swapLineNumbers(line, _commandDefinitionHolders.get(lineNumber - 1));
        lastPosition = lineNumber - 1;
      } else {
        lastPosition = lineNumber;
      }
    }
    redrawCommandDefinitionLines();
  }

  /**
   * Moves each selected line one position down; lines already packed at the bottom stay in place.
   */
  public void moveLinesDown(RuleCommandDefinitionHolder[] selectedLineHolders) {
    // Lines are processed bottom-up here, mirroring moveLinesUp.
    _lastSelectedLines = new TreeSet<RuleCommandDefinitionHolder>(descendingLinesComparator());
    _lastSelectedLines.addAll(Arrays.asList(selectedLineHolders));
    // Starting at size means no slot below has been taken yet.
    int lastPosition = _commandDefinitionHolders.size();
    for (var line: _lastSelectedLines) {
      int lineNumber = _rule.getOrderedRuleCommandDefinitions().indexOf(line.getCommandDefinition());
      if (lineNumber < lastPosition - 1) {
        swapLineNumbers(line, _commandDefinitionHolders.get(lineNumber + 1));
        lastPosition = lineNumber + 1;
      } else {
        lastPosition = lineNumber;
      }
    }
    redrawCommandDefinitionLines();
  }

  public boolean canMoveUp(RuleCommandDefinitionHolder line) {
    return _rule.getOrderedRuleCommandDefinitions().indexOf(line.getCommandDefinition()) > 0;
  }

  public boolean canMoveDown(RuleCommandDefinitionHolder line) {
    return _rule.getOrderedRuleCommandDefinitions().indexOf(line.getCommandDefinition()) < _commandDefinitionHolders.size() - 1;
  }

  /**
   * Swaps not only the holders in the list, but also the underlying command definition entities.
   */
  private void swapLineNumbers(RuleCommandDefinitionHolder first, RuleCommandDefinitionHolder second) {
    // Second's index is read before first is removed, so for adjacent lines first lands where
    // second was and second shifts into first's old slot. Moving up from 3 to 2 gives
    // secondLineNumber 2; removing index 3 leaves 2 untouched, and inserting at 2 pushes second to
    // 3.
    int secondLineNumber = _rule.getOrderedRuleCommandDefinitions().indexOf(second.getCommandDefinition());

    _commandDefinitionHolders.remove(first);
    _commandDefinitionHolders.add(secondLineNumber, first);

    // The entities are reordered as well, so their order numbers match the new holder order for
    // later index lookups and comparators.
    InternalMethods.asRuleInternal(_rule).move(first.getCommandDefinition(), second.getCommandDefinition());
  }

  private Comparator<RuleCommandDefinitionHolder> ascendingLinesComparator() {
    // The TreeSets built with this comparator order holders, and tell them apart, by order number.
    return Comparator.comparing(h -> h.getCommandDefinition().getOrderNumber());
  }

  private Comparator<RuleCommandDefinitionHolder> descendingLinesComparator() {
    return ascendingLinesComparator().reversed();
  }

  private void redrawCommandDefinitionLines() {
    redrawIterator(RuleCommandDefinitionHolder.class);
  }

  private void redrawIterator(Class<?> iteratorClass) {
    // Throws IllegalStateException when the controller was built with a null location.
    Preconditions.checkState(_location != null, "Location was never initialized via initializeLocation()");
    IType iteratorType = TypeSystem.get(iteratorClass);
    // The holder rows are rendered by an iterator over RuleCommandDefinitionHolder, and
    // invalidating its data makes it re-read the reordered list.
    List iterators = PCFElementFindUtil.findDescendentsByCriteria(
        PCFTypeUtil.getLocationWidget(_location), new IteratorOfTypeFindCriteria(iteratorType));
    // Exactly one such iterator is expected on the page; this is checked only when assertions are
    // enabled.
    assert iterators.size() == 1;
    for (Object iterator: iterators) {
      ((IteratorWidget) iterator).invalidateIteratorData();
    }
  }

  @Override
  public boolean getShowValidationErrors() {
    return _globalState.getShowValidation();
  }

  @Override
  public void setShowValidationErrors(boolean showValidationErrors) {
    _globalState.setShowValidation(showValidationErrors);
  }

  @Override
  public boolean getShowValidationButtonIfNoErrorsInScope() {
    // The validation button is hidden only for rules that have just been created.
    return !_globalState.isNewlyCreatedRule();
  }

  @Override
  public boolean getHasErrorsInScope() {
    if (_commandDefinitionHolders == null) {
      return false;
    }
    for (RuleCommandDefinitionHolder holder : _commandDefinitionHolders) {
      // Scanning stops at the first definition holder or parameter holder that reports errors.
      if (holder.getHasErrors(true)) {
        return true;
      }
      for (RuleCommandParameterHolder paramHolder : holder.getParameterHolders()) {
        if (paramHolder.getHasErrors(true)) {
          return true;
        }
      }
    }
    return false;
  }
}
