// Stand-in for the host platform, not module code: the one ITypeList of a typekey class.
package com.elnovio.commons.typelist;

import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.AbstractType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The typelist of a typekey class: the keys its {@code TC_} constants (and those of host subclasses) create.
 */
public class TypeListImpl<T extends TypeKey> extends AbstractType implements ITypeList<T> {

  private static final Map<Class<?>, TypeListImpl<?>> LISTS = new ConcurrentHashMap<>();

  private final Class<T> _class;
  private final Map<String, T> _keys = new LinkedHashMap<>();

  private TypeListImpl(Class<T> typeListClass) {
    _class = typeListClass;
  }

  /** The one typelist of a typekey class (the class that directly extends {@link TypeKeyBase}, or a subclass). */
  @SuppressWarnings("unchecked")
  public static <T extends TypeKey> TypeListImpl<T> of(Class<T> cls) {
    Class<T> listClass = (Class<T>) typeListClassOf(cls);
    TypeListImpl<T> list = (TypeListImpl<T>) LISTS.get(listClass);
    if (list == null) {
      try {
        Class.forName(listClass.getName(), true, listClass.getClassLoader());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      LISTS.putIfAbsent(listClass, new TypeListImpl<>(listClass));
      list = (TypeListImpl<T>) LISTS.get(listClass);
    }
    return list;
  }

  /** The typelist of the typekey class with that full name (e.g. "typekey.RuleStatus"), or null. */
  @SuppressWarnings("unchecked")
  public static TypeListImpl<?> forName(String name) {
    Class<?> cls;
    try {
      cls = Class.forName(name, true, TypeListImpl.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
    if (!TypeKeyBase.class.isAssignableFrom(cls) || typeListClassOf(cls) != cls) {
      return null;
    }
    return of((Class<? extends TypeKey>) cls);
  }

  private static Class<?> typeListClassOf(Class<?> cls) {
    Class<?> listClass = cls;
    while (listClass.getSuperclass() != null && listClass.getSuperclass() != TypeKeyBase.class
           && TypeKeyBase.class.isAssignableFrom(listClass.getSuperclass())) {
      listClass = listClass.getSuperclass();
    }
    return listClass;
  }

  synchronized void register(T key) {
    if (_keys.containsKey(key.getCode())) {
      throw new IllegalStateException("Duplicate code " + key.getCode() + " in typelist " + getRelativeName());
    }
    _keys.put(key.getCode(), key);
  }

  @Override
  public Class<T> getBackingClass() {
    return _class;
  }

  @Override
  public String getName() {
    return _class.getName();
  }

  @Override
  public String getRelativeName() {
    return _class.getSimpleName();
  }

  @Override
  public synchronized T getTypeKey(String code) {
    return _keys.get(code);
  }

  @Override
  public synchronized List<T> getTypeKeys(boolean includeRetired) {
    List<T> keys = new ArrayList<>();
    for (T key : _keys.values()) {
      if (includeRetired || !key.isRetired()) {
        keys.add(key);
      }
    }
    keys.sort(Comparator.comparingInt(key -> key.getPriority() < 0 ? Integer.MAX_VALUE : key.getPriority()));
    return keys;
  }

  @Override
  public String toString() {
    return getName();
  }
}
