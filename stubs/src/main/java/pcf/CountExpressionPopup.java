// Stand-in for the host platform, not module code: the CountExpressionPopup page; pushing it records the push.
package pcf;

import gw.bizrules.pcf.CountExpressionFragmentHolder;

import pcf.api.PushedPopups;

/**
 * The CountExpressionPopup popup. Opening it records the push and its argument.
 */
public class CountExpressionPopup {

  public static void push(CountExpressionFragmentHolder holder) {
    PushedPopups.record("CountExpressionPopup", holder);
  }

  private CountExpressionPopup() {
  }
}
