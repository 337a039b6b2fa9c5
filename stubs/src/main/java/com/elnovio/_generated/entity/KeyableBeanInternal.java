// Stand-in for the host platform, not module code: the internal view of any keyable bean.
package com.elnovio._generated.entity;

/**
 * The internal view of a keyable bean: its display name, if its entity has one, and its public ID.
 */
public interface KeyableBeanInternal {

  /** Whether the bean's entity defines a display name. */
  boolean hasDisplayName();

  /** The bean's display name. */
  String getDisplayName();

  /** The bean's public ID. */
  String getPublicID();
}
