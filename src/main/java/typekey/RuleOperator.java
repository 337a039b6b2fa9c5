/*
 * The operators a condition line can use: fourteen keys at priorities 10 to 140 in steps of 10.
 * Each key uses the same text for its display name and its description. Most come in opposite
 * pairs, such as equals with does not equal, is in with is not in, and has a value with has no
 * value. Lookups by code and listings go to this class's typelist registry.
 */
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The operator of a condition line.
 */
public class RuleOperator extends TypeKeyBase {

  /**
   * The codes are camel case, as in notEquals, and get(...) is called with them, not with the
   * display text.
   */
  public static final RuleOperator TC_EQUALS = new RuleOperator("equals", "equals", "equals", 10);
  public static final RuleOperator TC_NOTEQUALS = new RuleOperator("notEquals", "does not equal", "does not equal", 20);
  /**
   * The four ordering comparisons come next, at priorities 30 to 60: greater, greater-or-equal,
   * less, less-or-equal.
   */
  public static final RuleOperator TC_GREATERTHAN =
      new RuleOperator("greaterThan", "is greater than", "is greater than", 30);
  public static final RuleOperator TC_GREATERTHANOREQUAL =
      new RuleOperator("greaterThanOrEqual", "is greater than or equal to", "is greater than or equal to", 40);
  public static final RuleOperator TC_LESSTHAN = new RuleOperator("lessThan", "is less than", "is less than", 50);
  public static final RuleOperator TC_LESSTHANOREQUAL =
      new RuleOperator("lessThanOrEqual", "is less than or equal to", "is less than or equal to", 60);
  /**
   * True and false tests sit at 70 and 80, ahead of the membership tests at 90 and 100.
   */
  public static final RuleOperator TC_ISTRUE = new RuleOperator("isTrue", "is true", "is true", 70);
  public static final RuleOperator TC_ISFALSE = new RuleOperator("isFalse", "is false", "is false", 80);
  public static final RuleOperator TC_ISIN = new RuleOperator("isIn", "is in", "is in", 90);
  public static final RuleOperator TC_ISNOTIN = new RuleOperator("isNotIn", "is not in", "is not in", 100);
  /**
   * Containment keys sit at 110 and 120, and the value-presence keys close the list at 130 and
   * 140.
   */
  public static final RuleOperator TC_CONTAINS = new RuleOperator("contains", "contains", "contains", 110);
  public static final RuleOperator TC_DOESNOTCONTAIN =
      new RuleOperator("doesNotContain", "does not contain", "does not contain", 120);
  public static final RuleOperator TC_HASAVALUE = new RuleOperator("hasAValue", "has a value", "has a value", 130);
  public static final RuleOperator TC_HASNOVALUE = new RuleOperator("hasNoValue", "has no value", "has no value", 140);

  /**
   * The constructor is protected so a subclass can add operators; each key here passes false as
   * the last argument.
   */
  protected RuleOperator(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleOperator get(String code) {
    // A display text such as "is in" is not a code, so passing it here does not find the isIn key.
    return TypeListImpl.of(RuleOperator.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleOperator> getTypeKeys(boolean includeRetired) {
    // Listing follows priority, so equals comes first and hasNoValue last.
    return TypeListImpl.of(RuleOperator.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleOperator> getAllTypeKeys() {
    // Passes true, the same as getTypeKeys(true).
    return getTypeKeys(true);
  }
}
