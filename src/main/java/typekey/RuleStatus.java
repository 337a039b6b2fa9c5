package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The status of a rule version: a draft is editable, an approved version can be deployed.
 */
public class RuleStatus extends TypeKeyBase {

  public static final RuleStatus TC_DRAFT = new RuleStatus("draft", "Draft", "Editable work in progress", 10);
  public static final RuleStatus TC_APPROVED = new RuleStatus("approved", "Approved", "Approved, ready to deploy", 20);

  protected RuleStatus(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleStatus get(String code) {
    return TypeListImpl.of(RuleStatus.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleStatus> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(RuleStatus.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleStatus> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
