// Stand-in for the host platform, not module code: searches a widget tree.
package com.elnovio.pl.web.config.find;

import com.elnovio.pl.web.config.PCFElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the descendants of a widget, depth first in child order.
 */
public class PCFElementFindUtil {

  public static List<PCFElement> findDescendentsByCriteria(PCFElement root, PCFElementFindCriteria criteria) {
    List<PCFElement> found = new ArrayList<>();
    collect(root, criteria, found);
    return found;
  }

  /**
   * The first matching descendant, or null when none matches.
   */
  public static PCFElement findDescendantByCriteria(PCFElement root, PCFElementFindCriteria criteria) {
    List<PCFElement> found = findDescendentsByCriteria(root, criteria);
    return found.isEmpty() ? null : found.get(0);
  }

  private static void collect(PCFElement element, PCFElementFindCriteria criteria, List<PCFElement> found) {
    for (PCFElement child : element.getChildren()) {
      if (criteria.matches(child)) {
        found.add(child);
      }
      collect(child, criteria, found);
    }
  }

  private PCFElementFindUtil() {
  }
}
