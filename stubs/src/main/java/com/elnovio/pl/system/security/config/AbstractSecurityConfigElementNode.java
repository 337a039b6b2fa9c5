// Stand-in for the host platform, not module code: marker of the top-level elements of the security configuration.
package com.elnovio.pl.system.security.config;

/**
 * Marker of the node classes that are top-level elements of the security configuration file.
 */
public interface AbstractSecurityConfigElementNode {
}
