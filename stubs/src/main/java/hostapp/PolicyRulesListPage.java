// Stand-in for the host application, not module code: its rules list page as rendered.
package hostapp;

import com.elnovio.pl.web.config.PCFElement;
import com.elnovio.pl.web.config.PCFTypeUtil;
import com.elnovio.pl.web.config.find.PCFElementByIdAndClassCriteria;
import com.elnovio.pl.web.config.find.PCFElementFindUtil;
import com.elnovio.pl.web.iterator.IteratorWidget;

import entity.PolicyRule;
import entity.RuleVersion;

import gw.pl.persistence.core.Bundle;

import java.util.List;

import pcf.api.Location;

/**
 * The application's rules list page, as rendered over a bundle: one list of policy rules and one of rule versions,
 * whose rows the user ticks.
 */
public class PolicyRulesListPage {
  public static final String RULES = "Rules";
  public static final String RULE_VERSIONS = "RuleVersions";

  private final Location _location;
  private final PCFElement _root = new PCFElement("RulesList");

  public PolicyRulesListPage(Bundle bundle) {
    _location = Location.of(false, bundle);
    _root.addChild(new IteratorWidget(RULES, PolicyRule.TYPE.get()));
    _root.addChild(new IteratorWidget(RULE_VERSIONS, RuleVersion.TYPE.get()));
    PCFTypeUtil.setLocationWidget(_location, _root);
  }

  public Location getLocation() {
    return _location;
  }

  /** The user ticks the rows of these values in the list with the id (and no other). */
  public void tick(String listId, List<?> values) {
    ((IteratorWidget) PCFElementFindUtil.findDescendantByCriteria(_root, new PCFElementByIdAndClassCriteria(listId, IteratorWidget.class)))
        .setCheckedEntryValues(values);
  }
}
