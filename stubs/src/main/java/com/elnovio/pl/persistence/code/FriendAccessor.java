// Stand-in for the host platform, not module code: the FRIEND_ACCESSOR of a generated XInternalAccess class.
package com.elnovio.pl.persistence.code;

/**
 * The {@code FRIEND_ACCESSOR} constant of an {@code XInternalAccess} class: {@link #access()} gives a friend access
 * (an {@link InstantiableEntityFriendAccess}, so both casts callers make succeed) that returns
 * {@link BeanBase#getInternalInterface()}, and null for a null bean.
 */
public final class FriendAccessor {

  /** The accessor every entity shares. */
  public static final FriendAccessor INSTANCE = new FriendAccessor();

  private static final InstantiableEntityFriendAccess<Object, Object> ACCESS =
      bean -> bean == null ? null : ((BeanBase) bean).getInternalInterface();

  private FriendAccessor() {
  }

  /** The friend access. */
  public Object access() {
    return ACCESS;
  }
}
