package com.elnovio._generated.entity;

import com.elnovio.pl.persistence.code.FriendAccessor;

/**
 * Friend access to the {@link RuleVariableInternal} view of a bean.
 */
public final class RuleVariableInternalAccess {

  /** Gives the friend access whose {@code getInternalInterface(bean)} returns the bean's internal view. */
  public static final FriendAccessor FRIEND_ACCESSOR = FriendAccessor.INSTANCE;

  private RuleVariableInternalAccess() {
  }
}
