// Stand-in for the host platform, not module code: friend access to a concrete entity.
package com.elnovio.pl.persistence.code;

/**
 * The friend access of a concrete (instantiable) entity.
 */
public interface InstantiableEntityFriendAccess<B, I> extends EntityFriendAccess<B, I> {
}
