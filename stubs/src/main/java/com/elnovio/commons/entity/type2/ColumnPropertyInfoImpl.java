// Stand-in for the host platform, not module code: a column (plain or typekey) of an entity.
package com.elnovio.commons.entity.type2;

import gw.entity.IColumnPropertyInfo;
import gw.entity.TypeKey;
import gw.lang.reflect.IType;
import gw.pl.persistence.type.EntityTypeReference;

import com.elnovio.commons.typelist.TypeListImpl;

/**
 * A column: its values are stored as they are (a TypeKey for a typekey column).
 */
public class ColumnPropertyInfoImpl extends EntityPropertyInfoImpl implements IColumnPropertyInfo {

  private final Class<?> _columnClass;
  private final Object _defaultValue;

  public ColumnPropertyInfoImpl(EntityTypeReference<?> owner, String name, Class<?> columnClass,
                                Object defaultValue) {
    super(owner, name);
    _columnClass = columnClass;
    _defaultValue = defaultValue;
  }

  @Override
  public Object getDefaultValue() {
    return _defaultValue;
  }

  @Override
  public Class<?> getColumnClass() {
    return _columnClass;
  }

  /** Whether the column holds typekeys. */
  public boolean isTypeKey() {
    return TypeKey.class.isAssignableFrom(_columnClass);
  }

  @Override
  @SuppressWarnings("unchecked")
  public IType getFeatureType() {
    if (isTypeKey()) {
      return TypeListImpl.of((Class<? extends TypeKey>) _columnClass);
    }
    return JavaTypes.of(_columnClass);
  }

  @Override
  public boolean isColumn() {
    return true;
  }
}
