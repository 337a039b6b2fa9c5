package com.elnovio._generated.entity;

import com.elnovio.pl.persistence.code.FriendAccessor;

/**
 * Friend access to the {@link RuleInternal} view of a bean.
 */
public final class RuleInternalAccess {

  /** Gives the friend access whose {@code getInternalInterface(bean)} returns the bean's internal view. */
  public static final FriendAccessor FRIEND_ACCESSOR = FriendAccessor.INSTANCE;

  private RuleInternalAccess() {
  }
}
