// Stand-in for the host platform, not module code: the SumExpressionPopup page; pushing it records the push.
package pcf;

import gw.bizrules.pcf.SumExpressionFragmentHolder;

import pcf.api.PushedPopups;

/**
 * The SumExpressionPopup popup. Opening it records the push and its argument.
 */
public class SumExpressionPopup {

  public static void push(SumExpressionFragmentHolder holder) {
    PushedPopups.record("SumExpressionPopup", holder);
  }

  private SumExpressionPopup() {
  }
}
