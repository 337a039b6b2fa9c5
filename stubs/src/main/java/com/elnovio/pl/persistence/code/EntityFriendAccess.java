// Stand-in for the host platform, not module code: friend access to an entity's internal interface.
package com.elnovio.pl.persistence.code;

/**
 * Gives the internal interface (the XInternal view) of a bean of one entity.
 */
public interface EntityFriendAccess<B, I> {

  /** The bean's internal interface. */
  I getInternalInterface(B bean);
}
