package typekey;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import gw.entity.IEntityType;

import java.util.List;

/**
 * The subtypes of the entity Rule: a key's code is the relative name of the concrete Rule entity. A host application
 * adds its codes: a subclass declares {@code public static final TC_X = new Sub(code, name)} constants.
 */
public class Rule extends TypeKeyBase {

  protected Rule(String code, String displayName) {
    super(code, displayName);
  }

  /** The entity type of the subtype, or null if there is none. */
  public IEntityType getEntityType() {
    return EntityTypeImpl.forName(getCode());
  }

  /** The key with that code, or null. */
  public static Rule get(String code) {
    return TypeListImpl.of(Rule.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<Rule> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(Rule.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<Rule> getAllTypeKeys() {
    return getTypeKeys(true);
  }
}
