// Stand-in for the host application, not module code: its rule editor page (or one of its popups) as rendered.
package hostapp;

import com.elnovio.pl.web.config.PCFElement;
import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementByIdAndClassCriteria;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorWidget;

import gw.bizrules.pcf.RuleCommandDefinitionHolder;
import gw.bizrules.pcf.RuleConditionLineHolder;
import gw.lang.reflect.TypeSystem;
import gw.pl.persistence.core.Bundle;

import pcf.api.Location;

/**
 * The application's rule editor page, or a condition popup, as rendered: a location over the page's bundle whose
 * widget tree has the lists of the rule's condition lines (the editable list and the read-only summary) and of its
 * actions.
 */
public class PolicyRuleEditorPage {
  public static final String CONDITION_LINES = "ConditionLines";
  public static final String CONDITION_LINES_SUMMARY = "ConditionLinesSummary";
  public static final String COMMAND_DEFINITIONS = "CommandDefinitions";

  private final Location _location;
  private final PCFElement _root = new PCFElement("RuleEditor");

  /** Renders the page, in edit mode or not, over the bundle. */
  public PolicyRuleEditorPage(Bundle bundle, boolean inEditMode) {
    _location = Location.of(inEditMode, bundle);
    PCFElement condition = _root.addChild(new PCFElement("Condition"));
    condition.addChild(new IteratorWidget(CONDITION_LINES, TypeSystem.get(RuleConditionLineHolder.class)));
    condition.addChild(new IteratorWidget(CONDITION_LINES_SUMMARY, TypeSystem.get(RuleConditionLineHolder.class)));
    _root.addChild(new IteratorWidget(COMMAND_DEFINITIONS, TypeSystem.get(RuleCommandDefinitionHolder.class)));
    PCFTypeUtil.setLocationWidget(_location, _root);
  }

  public Location getLocation() {
    return _location;
  }

  /** The list widget with the id. */
  public IteratorWidget getIterator(String id) {
    return (IteratorWidget) PCFElementFindUtil.findDescendantByCriteria(_root, new PCFElementByIdAndClassCriteria(id, IteratorWidget.class));
  }
}
