package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The operator that joins a condition line to the previous one; the lower-cased code is the Gosu keyword.
 */
public class RuleBooleanOperator extends TypeKeyBase {

  public static final RuleBooleanOperator TC_AND = new RuleBooleanOperator("and", "and", "Both must be true", 10);
  public static final RuleBooleanOperator TC_OR = new RuleBooleanOperator("or", "or", "Either must be true", 20);

  protected RuleBooleanOperator(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleBooleanOperator get(String code) {
    return TypeListImpl.of(RuleBooleanOperator.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleBooleanOperator> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleBooleanOperator.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleBooleanOperator> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
