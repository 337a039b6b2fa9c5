// Stand-in for the host platform, not module code: the thread's permission-check state.
package com.elnovio.pl.system.security;

import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.system.exception.InsufficientPermissionException;

import entity.User;

import gw.api.locale.DisplayKey;

/**
 * Marks the current thread as running inside an action whose permission was checked. Marks nest: each
 * {@link #set()} or successful {@link #setAndCheck} is undone by one {@link #clear()}.
 */
public final class PermCheck {
  private static final ThreadLocal<int[]> _depth = ThreadLocal.withInitial(() -> new int[1]);

  private PermCheck() {
  }

  /**
   * Checks that the current user has the permission for the object (may be null), then marks the thread.
   * Throws {@link InsufficientPermissionException} without marking if not.
   */
  public static void setAndCheck(Object obj, PermissionKey permissionKey) {
    User user = PLDependencies.getCommonDependencies().getCurrentUser();
    if (user == null) {
      throw new InsufficientPermissionException(DisplayKey.get("Java.Permission.NoUserDefined"), permissionKey);
    }
    if (!permissionKey.hasPermission(user, obj)) {
      throw new InsufficientPermissionException(permissionKey.getExceptionMessage(), permissionKey);
    }
    set();
  }

  /**
   * True while the thread runs inside a checked action.
   */
  public static boolean isPermitted() {
    return _depth.get()[0] > 0;
  }

  public static void set() {
    _depth.get()[0]++;
  }

  public static void clear() {
    int[] depth = _depth.get();
    if (depth[0] > 0) {
      depth[0]--;
    }
  }
}
