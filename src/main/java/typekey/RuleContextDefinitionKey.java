package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The context definition (the symbols) a rule is written against. A host application adds its codes: a subclass
 * declares {@code public static final TC_X = new Sub(...)} constants.
 */
public class RuleContextDefinitionKey extends TypeKeyBase {

  protected RuleContextDefinitionKey(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleContextDefinitionKey get(String code) {
    return TypeListImpl.of(RuleContextDefinitionKey.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleContextDefinitionKey> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleContextDefinitionKey.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleContextDefinitionKey> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
