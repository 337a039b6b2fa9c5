// Stand-in for the host platform, not module code: the base of every typekey class.
package com.elnovio.commons.typelist;

import gw.entity.ITypeList;
import gw.entity.TypeKey;

/**
 * A typelist key. A typekey class extends this directly and declares {@code public static final TC_X = new
 * X(code, name)}; a host application adds codes by declaring such constants in a subclass of the typekey class.
 * Each constructor call registers one canonical key in the typelist.
 */
public abstract class TypeKeyBase implements TypeKey {

  private final String _code;
  private final String _displayName;
  private final String _description;
  private final int _priority;
  private final boolean _retired;

  protected TypeKeyBase(String code, String displayName) {
    this(code, displayName, displayName, -1, false);
  }

  protected TypeKeyBase(String code, String displayName, String description) {
    this(code, displayName, description, -1, false);
  }

  @SuppressWarnings({"unchecked", "rawtypes", "this-escape"})
  protected TypeKeyBase(String code, String displayName, String description, int priority, boolean retired) {
    _code = code;
    _displayName = displayName;
    _description = description;
    _priority = priority;
    _retired = retired;
    ((TypeListImpl) TypeListImpl.of(getClass())).register(this);
  }

  @Override
  public String getCode() {
    return _code;
  }

  @Override
  public String getDisplayName() {
    return _displayName;
  }

  @Override
  public String getDescription() {
    return _description;
  }

  @Override
  public ITypeList<? extends TypeKey> getIntrinsicType() {
    return TypeListImpl.of(getClass());
  }

  @Override
  public String getListName() {
    return getIntrinsicType().getRelativeName();
  }

  @Override
  public int getPriority() {
    return _priority;
  }

  @Override
  public boolean isRetired() {
    return _retired;
  }

  @Override
  public int compareTo(TypeKey other) {
    int byList = getListName().compareTo(other.getListName());
    if (byList != 0) {
      return byList;
    }
    int byPriority = Integer.compare(_priority, other.getPriority());
    return byPriority != 0 ? byPriority : _code.compareTo(other.getCode());
  }

  @Override
  public String toString() {
    return _displayName;
  }
}
