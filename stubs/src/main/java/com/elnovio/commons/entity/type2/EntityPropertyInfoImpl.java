// Stand-in for the host platform, not module code: the common part of every entity property.
package com.elnovio.commons.entity.type2;

import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IPropertyAccessor;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An entity property declared statically by its entity class through {@link EntityTypeReference}.
 */
public abstract class EntityPropertyInfoImpl implements IEntityPropInfoInternal {

  private final EntityTypeReference<?> _owner;
  private final String _name;

  protected EntityPropertyInfoImpl(EntityTypeReference<?> owner, String name) {
    _owner = owner;
    _name = name;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public IEntityType getOwnersType_Entity() {
    return _owner.get();
  }

  @Override
  public IType getOwnersType() {
    return _owner.get();
  }

  @Override
  public String getDescription_Entity() {
    return _name;
  }

  @Override
  public String getDisplayName() {
    return _name;
  }

  @Override
  public String getDescription() {
    return _name;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public boolean isPublic() {
    return true;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public String getDeprecatedReason() {
    return null;
  }

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public IPropertyAccessor getAccessor() {
    return _accessor;
  }

  private final IPropertyAccessor _accessor = new IPropertyAccessor() {
    @Override
    public Object getValue(Object context) {
      return ((Bean) context).getFieldValue(EntityPropertyInfoImpl.this);
    }

    @Override
    public void setValue(Object context, Object value) {
      ((Bean) context).setFieldValue(EntityPropertyInfoImpl.this, value);
    }
  };

  @Override
  public boolean isLink() {
    return false;
  }

  @Override
  public ILinkPropertyInfo asLink() {
    return (ILinkPropertyInfo) this;
  }

  @Override
  public boolean isArray() {
    return false;
  }

  @Override
  public boolean isColumn() {
    return false;
  }

  @Override
  public String toString() {
    return _owner.getBackingClass().getSimpleName() + "." + _name;
  }
}
