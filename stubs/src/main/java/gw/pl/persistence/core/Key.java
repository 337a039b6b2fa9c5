// Stand-in for the host platform, not module code: the ID of a bean.
package gw.pl.persistence.core;

import gw.entity.IEntityType;

import com.elnovio.commons.entity.type2.EntityTypeImpl;

import java.io.Serializable;

/**
 * The ID of a bean: its entity type and a long value; equal when the value and the root type are equal.
 */
public final class Key implements Comparable<Key>, Serializable {

  private static final long serialVersionUID = 1L;

  private final transient IEntityType _type;
  private final String _typeName;
  private final long _value;

  public Key(IEntityType type, long value) {
    _type = type;
    _typeName = type.getName();
    _value = value;
  }

  private Object readResolve() {
    return new Key(EntityTypeImpl.forName(_typeName), _value);
  }

  /** The entity type the key was made with. */
  public IEntityType getIntrinsicType() {
    return _type;
  }

  /** The entity type the key was made with. */
  public IEntityType getType() {
    return _type;
  }

  /** The ID value. */
  public long getValue() {
    return _value;
  }

  /** The root entity type (the top of the class hierarchy). */
  public IEntityType getRootType() {
    return EntityTypeImpl.rootOf(_type);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Key)) {
      return false;
    }
    Key other = (Key) o;
    return _value == other._value && getRootType() == other.getRootType();
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_value);
  }

  @Override
  public int compareTo(Key o) {
    return Long.compare(_value, o._value);
  }

  @Override
  public String toString() {
    return _type.getRelativeName() + ":" + _value;
  }
}
