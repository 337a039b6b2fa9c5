// Stand-in for the host platform, not module code: the concrete subtypes of an entity type.
package com.elnovio.commons.typelist;

import gw.entity.IEntityType;
import gw.entity.TypeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The concrete entity types at or below a type, and their subtype keys.
 */
public final class SubtypeKeyUtil {

  private SubtypeKeyUtil() {
  }

  /** The concrete types among the type itself and all its subtypes. */
  public static Collection<IEntityType> getConcreteSubTypes(IEntityType type) {
    List<IEntityType> concrete = new ArrayList<>();
    if (!type.isAbstract()) {
      concrete.add(type);
    }
    for (IEntityType subtype : type.getAllSubtypes()) {
      if (!subtype.isAbstract()) {
        concrete.add(subtype);
      }
    }
    return concrete;
  }

  /** The subtype keys of the concrete types among the type itself and all its subtypes. */
  public static Collection<TypeKey> getAllConcreteTypeKeys(IEntityType type) {
    List<TypeKey> keys = new ArrayList<>();
    for (IEntityType concrete : getConcreteSubTypes(type)) {
      TypeKey key = concrete.getSubtypeTypeKey();
      if (key != null) {
        keys.add(key);
      }
    }
    return keys;
  }
}
