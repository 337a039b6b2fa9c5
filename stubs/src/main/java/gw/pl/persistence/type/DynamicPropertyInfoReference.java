// Stand-in for the host platform, not module code: a property every entity of a kind has (X_DYNPROP).
package gw.pl.persistence.type;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

/**
 * The {@code X_DYNPROP} constant of a platform interface: the property of that name on a given entity type.
 */
public class DynamicPropertyInfoReference<P extends IEntityPropertyInfo> {

  private final String _name;

  public DynamicPropertyInfoReference(String name) {
    _name = name;
  }

  /** The property of that name on the given type. */
  @SuppressWarnings("unchecked")
  public P get(IEntityType type) {
    return (P) type.getTypeInfo_Entity().getProperty(_name);
  }

  /** The property's name. */
  public String getName() {
    return _name;
  }
}
