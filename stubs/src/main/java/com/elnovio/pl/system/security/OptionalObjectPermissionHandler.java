// Stand-in for the host platform, not module code: a permission that may be checked without an object.
package com.elnovio.pl.system.security;

/**
 * A permission handler that also answers when no object is given (the object argument is null).
 */
public interface OptionalObjectPermissionHandler extends PermissionHandler {
}
