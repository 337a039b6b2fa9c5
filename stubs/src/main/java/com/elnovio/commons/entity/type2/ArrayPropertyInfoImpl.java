// Stand-in for the host platform, not module code: an array of an entity.
package com.elnovio.commons.entity.type2;

import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An array: the beans of the element type whose foreign key (named) points at the owner; nothing is stored.
 */
public class ArrayPropertyInfoImpl extends EntityPropertyInfoImpl implements IArrayPropInfoInternal {

  private final Class<?> _elementClass;
  private final String _foreignKeyName;

  public ArrayPropertyInfoImpl(EntityTypeReference<?> owner, String name, Class<?> elementClass,
                               String foreignKeyName) {
    super(owner, name);
    _elementClass = elementClass;
    _foreignKeyName = foreignKeyName;
  }

  /** The Java class of the elements. */
  public Class<?> getElementClass() {
    return _elementClass;
  }

  @Override
  public IEntityType getFeatureType_Entity() {
    return EntityTypeImpl.of(_elementClass);
  }

  @Override
  public IType getFeatureType() {
    return getFeatureType_Entity().getArrayType();
  }

  @Override
  public ILinkPropertyInfo getArrayForeignKey() {
    return (ILinkPropertyInfo) getFeatureType_Entity().getTypeInfo_Entity().getProperty(_foreignKeyName);
  }

  @Override
  public boolean isArray() {
    return true;
  }

  @Override
  public boolean isEdgeFKArray() {
    return false;
  }

  @Override
  public IEntityType getComponentEntityType() {
    return getFeatureType_Entity();
  }

  @Override
  public FieldNode getFieldNode() {
    return new FieldNode(getArrayForeignKey());
  }

  @Override
  public ILinkPropertyInfo getAssociatedProperty() {
    return getArrayForeignKey();
  }
}
