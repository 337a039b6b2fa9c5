// Stand-in for the host platform, not module code: the internal view of a user.
package com.elnovio.pl.system.internal;

import typekey.SystemPermissionType;

/**
 * The internal view of a user: its permission checks.
 */
public interface UserInternal {

  /** Whether the user's roles grant the system permission (for the object, or in general when it is null). */
  boolean hasCustomPermission(Object object, SystemPermissionType permission);
}
