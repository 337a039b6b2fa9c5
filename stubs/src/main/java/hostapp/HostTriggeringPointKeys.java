// Stand-in for the host application, not module code: its triggering point codes.
package hostapp;

import typekey.TriggeringPointKey;

/**
 * The host application's codes of the triggering point typelist.
 */
public class HostTriggeringPointKeys extends TriggeringPointKey {
  /** A policy was saved. */
  public static final TriggeringPointKey TC_POLICYSAVED =
      new HostTriggeringPointKeys("PolicySaved", "Policy saved", "Runs when a policy is saved", 10);

  protected HostTriggeringPointKeys(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority);
  }
}
