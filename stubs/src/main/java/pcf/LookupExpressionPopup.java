// Stand-in for the host platform, not module code: the LookupExpressionPopup page; pushing it records the push.
package pcf;

import entity.Rule;

import gw.bizrules.pcf.LookupExpressionFragmentHolder;

import pcf.api.PushedPopups;

/**
 * The LookupExpressionPopup popup. Opening it records the push and its arguments.
 */
public class LookupExpressionPopup {

  public static void push(LookupExpressionFragmentHolder holder, Rule rule) {
    PushedPopups.record("LookupExpressionPopup", holder, rule);
  }

  private LookupExpressionPopup() {
  }
}
