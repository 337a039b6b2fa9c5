// Stand-in for the host platform, not module code: base of permission handlers.
package com.elnovio.pl.system.security.impl;

import com.elnovio.pl.system.security.PermissionHandler;

/**
 * Base class of the platform's and modules' permission handlers.
 */
public abstract class AbstractPermissionHandler implements PermissionHandler {
  protected AbstractPermissionHandler() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
