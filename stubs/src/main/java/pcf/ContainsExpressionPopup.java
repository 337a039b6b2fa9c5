// Stand-in for the host platform, not module code: the ContainsExpressionPopup page; pushing it records the push.
package pcf;

import gw.bizrules.pcf.ContainsExpressionFragmentHolder;

import pcf.api.PushedPopups;

/**
 * The ContainsExpressionPopup popup. Opening it records the push and its argument.
 */
public class ContainsExpressionPopup {

  public static void push(ContainsExpressionFragmentHolder holder) {
    PushedPopups.record("ContainsExpressionPopup", holder);
  }

  private ContainsExpressionPopup() {
  }
}
