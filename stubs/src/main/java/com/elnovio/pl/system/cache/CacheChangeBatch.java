// Stand-in for the host platform, not module code: the entity types one write changed.
package com.elnovio.pl.system.cache;

import gw.entity.IEntityType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The concrete entity types whose rows one write (a commit or a bulk statement) inserted, updated or deleted.
 */
public class CacheChangeBatch {

  private final Set<IEntityType> _types;

  public CacheChangeBatch(Set<IEntityType> types) {
    _types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
  }

  /** Whether a row of the type (or of a subtype of it) was changed. */
  public boolean containsChangesFor(IEntityType type) {
    for (IEntityType changed : _types) {
      if (type.getBackingClass().isAssignableFrom(changed.getBackingClass())) {
        return true;
      }
    }
    return false;
  }

  /** The changed concrete types. */
  public Set<IEntityType> getChangedTypes() {
    return _types;
  }
}
