// Stand-in for the host platform, not module code: a foreign-key link, or the reverse side of a one-to-one.
package com.elnovio.commons.entity.type2;

import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A foreign key (its value is stored as the target's Key) or, when made with a foreign key name, a one-to-one:
 * the single bean of the target type whose foreign key points at the owner (nothing is stored).
 */
public class LinkPropertyInfoImpl extends EntityPropertyInfoImpl implements ILinkPropInfoInternal {

  private final Class<?> _targetClass;
  private final String _oneToOneForeignKeyName;

  public LinkPropertyInfoImpl(EntityTypeReference<?> owner, String name, Class<?> targetClass,
                              String oneToOneForeignKeyName) {
    super(owner, name);
    _targetClass = targetClass;
    _oneToOneForeignKeyName = oneToOneForeignKeyName;
  }

  @Override
  public IEntityType getFeatureType_Entity() {
    return EntityTypeImpl.of(_targetClass);
  }

  @Override
  public IType getFeatureType() {
    return getFeatureType_Entity();
  }

  @Override
  public boolean isLink() {
    return _oneToOneForeignKeyName == null;
  }

  @Override
  public boolean isOneToOneLink() {
    return _oneToOneForeignKeyName != null;
  }

  @Override
  public ILinkPropertyInfo getOneToOneForeignKey() {
    if (_oneToOneForeignKeyName == null) {
      return null;
    }
    return (ILinkPropertyInfo) getFeatureType_Entity().getTypeInfo_Entity().getProperty(_oneToOneForeignKeyName);
  }
}
