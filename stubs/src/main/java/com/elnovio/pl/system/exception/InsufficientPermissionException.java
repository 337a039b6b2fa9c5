// Stand-in for the host platform, not module code: the current user lacks a permission.
package com.elnovio.pl.system.exception;

import com.elnovio.pl.system.security.PermissionKey;

/**
 * Thrown when the current user does not have the permission an action needs.
 */
public class InsufficientPermissionException extends RuntimeException {
  private final PermissionKey _permissionKey;

  public InsufficientPermissionException(String message) {
    this(message, null);
  }

  public InsufficientPermissionException(String message, PermissionKey permissionKey) {
    super(message);
    _permissionKey = permissionKey;
  }

  /**
   * The permission that was missing, or null if not given.
   */
  public PermissionKey getPermissionKey() {
    return _permissionKey;
  }
}
