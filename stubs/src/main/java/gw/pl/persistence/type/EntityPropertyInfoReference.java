// Stand-in for the host platform, not module code: the static X_PROP constant of an entity property.
package gw.pl.persistence.type;

import gw.entity.IEntityPropertyInfo;

/**
 * The {@code X_PROP} constant of an entity class: gives the property's info and name.
 */
public class EntityPropertyInfoReference<P extends IEntityPropertyInfo> {

  private final P _property;

  public EntityPropertyInfoReference(P property) {
    _property = property;
  }

  /** The property's info. */
  public P get() {
    return _property;
  }

  /** The property's name. */
  public String getName() {
    return _property.getName();
  }

  @Override
  public String toString() {
    return _property.toString();
  }
}
