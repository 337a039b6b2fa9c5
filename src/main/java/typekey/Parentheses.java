package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The parentheses of a condition line; the priority is the number of parentheses.
 */
public class Parentheses extends TypeKeyBase {

  public static final Parentheses TC_ONE = new Parentheses("one", "(", "One parenthesis", 1);
  public static final Parentheses TC_TWO = new Parentheses("two", "((", "Two parentheses", 2);
  public static final Parentheses TC_THREE = new Parentheses("three", "(((", "Three parentheses", 3);
  public static final Parentheses TC_FOUR = new Parentheses("four", "((((", "Four parentheses", 4);

  protected Parentheses(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static Parentheses get(String code) {
    return TypeListImpl.of(Parentheses.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<Parentheses> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(Parentheses.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<Parentheses> getAllTypeKeys() {
    return getTypeKeys(true);
  }

  /** The unlocalized name: as many characters as the key's parentheses. */
  public String getUnlocalizedName() {
    return getDisplayName();
  }
}
