package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The side chosen to resolve an import conflict.
 */
public class RuleImportSide extends TypeKeyBase {

  public static final RuleImportSide TC_EXISTING =
      new RuleImportSide("existing", "Existing", "Keep the existing version", 10);
  public static final RuleImportSide TC_IMPORTING =
      new RuleImportSide("importing", "Importing", "Take the imported version", 20);

  protected RuleImportSide(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleImportSide get(String code) {
    return TypeListImpl.of(RuleImportSide.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleImportSide> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleImportSide.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleImportSide> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
