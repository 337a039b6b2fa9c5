// Stand-in for the host platform, not module code: the application's security manager.
package com.elnovio.pl.system.security;

/**
 * The application's security manager; applications extend it with the lookups their modules need.
 */
public interface GWSecurityManager {
}
