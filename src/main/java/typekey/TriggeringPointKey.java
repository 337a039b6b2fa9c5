package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * A point of the host application where rules run. A host application adds its codes: a subclass declares {@code
 * public static final TC_X = new Sub(...)} constants.
 */
public class TriggeringPointKey extends TypeKeyBase {

  protected TriggeringPointKey(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static TriggeringPointKey get(String code) {
    return TypeListImpl.of(TriggeringPointKey.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<TriggeringPointKey> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(TriggeringPointKey.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<TriggeringPointKey> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
