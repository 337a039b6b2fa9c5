// Stand-in for the host platform, not module code: a named application permission.
package com.elnovio.pl.system.security;

import entity.User;

/**
 * A named application permission, answered by its handler.
 */
public class PermissionKey {
  private final String _key;
  private final PermissionHandler _handler;

  public PermissionKey(String key, PermissionHandler handler) {
    _key = key;
    _handler = handler;
  }

  public String getKey() {
    return _key;
  }

  public boolean hasPermission(User user, Object obj) {
    return _handler.hasPermission(user, obj);
  }

  public String getExceptionMessage() {
    return _handler.getExceptionMessage();
  }

  @Override
  public String toString() {
    return _key;
  }
}
