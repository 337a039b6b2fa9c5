// Stand-in for the host platform, not module code: decides one permission for a user.
package com.elnovio.pl.system.security;

import entity.User;

import java.util.Collection;

import typekey.SystemPermissionType;

/**
 * Decides whether a user holds one application permission, possibly for a given object.
 */
public interface PermissionHandler {
  boolean hasPermission(User user, Object obj);

  /**
   * The system permissions this permission is built from.
   */
  Collection<SystemPermissionType> getRelatedPermissions();

  String getDescription();

  /**
   * The message shown to a user who lacks the permission.
   */
  String getExceptionMessage();
}
