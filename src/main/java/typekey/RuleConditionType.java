package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * How the lines of a rule condition are combined.
 */
public class RuleConditionType extends TypeKeyBase {

  public static final RuleConditionType TC_ALWAYSTRUE =
      new RuleConditionType("alwaysTrue", "Always true", "The rule runs without a condition", 10);
  public static final RuleConditionType TC_ALLAND =
      new RuleConditionType("allAnd", "All must be true", "The lines are joined with and", 20);
  public static final RuleConditionType TC_ALLOR =
      new RuleConditionType("allOr", "Any must be true", "The lines are joined with or", 30);
  public static final RuleConditionType TC_ADVANCED =
      new RuleConditionType("advanced", "Advanced", "Each line has its own operator and parentheses", 40);

  protected RuleConditionType(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleConditionType get(String code) {
    return TypeListImpl.of(RuleConditionType.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleConditionType> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleConditionType.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleConditionType> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
