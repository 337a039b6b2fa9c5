/*
 * A fixed typelist of a rule's current run state, with seven keys at priorities 10 to 70 in steps
 * of 10. The last two describe the previously deployed version rather than the current one.
 * Lookups by code and listings go to the typelist registry for this class, so a subclass's keys
 * are reached through the same calls.
 */
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * How a rule runs now, as shown in the rule list.
 */
public class RuleExecutionStatus extends TypeKeyBase {

  /**
   * Priorities set the listing order: enabled is 10, and each following key adds 10.
   */
  public static final RuleExecutionStatus TC_ENABLED =
      new RuleExecutionStatus("enabled", "Enabled", "The rule runs", 10);
  public static final RuleExecutionStatus TC_DISABLED =
      new RuleExecutionStatus("disabled", "Disabled", "The rule is not available to run", 20);
  public static final RuleExecutionStatus TC_INVALID =
      new RuleExecutionStatus("invalid", "Invalid", "The rule is not valid and does not run", 30);
  public static final RuleExecutionStatus TC_UNKNOWN =
      new RuleExecutionStatus("unknown", "Unknown", "The rule has not been validated yet", 40);
  public static final RuleExecutionStatus TC_NOTDEPLOYED =
      new RuleExecutionStatus("notDeployed", "Not deployed", "No version of the rule is deployed", 50);
  /**
   * This key and the next report on the previously deployed version, not on the one in the list.
   */
  public static final RuleExecutionStatus TC_PREVENABLED =
      new RuleExecutionStatus("prevEnabled", "Previous version enabled", "The previously deployed version runs", 60);
  public static final RuleExecutionStatus TC_PREVDISABLED =
      new RuleExecutionStatus("prevDisabled", "Previous version disabled", "The previous version does not run", 70);

  /**
   * The constructor is protected, so only this class or a subclass can create keys; the last
   * argument is fixed at false for every key.
   */
  protected RuleExecutionStatus(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleExecutionStatus get(String code) {
    return TypeListImpl.of(RuleExecutionStatus.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleExecutionStatus> getTypeKeys(boolean includeRetired) {
    // This goes to the registry for this class, so keys declared by a subclass appear here too.
    return TypeListImpl.of(RuleExecutionStatus.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleExecutionStatus> getAllTypeKeys() {
    // Passes true, so the result is the same as getTypeKeys(true).
    return getTypeKeys(true);
  }
}
