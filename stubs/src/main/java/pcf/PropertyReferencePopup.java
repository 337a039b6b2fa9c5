// Stand-in for the host platform, not module code: the PropertyReferencePopup page; pushing it records the push.
package pcf;

import gw.bizrules.pcf.PropertyReferenceExpressionFragmentHolder;

import pcf.api.PushedPopups;

/**
 * The PropertyReferencePopup popup. Opening it records the push and its argument.
 */
public class PropertyReferencePopup {

  public static void push(PropertyReferenceExpressionFragmentHolder holder) {
    PushedPopups.record("PropertyReferencePopup", holder);
  }

  private PropertyReferencePopup() {
  }
}
