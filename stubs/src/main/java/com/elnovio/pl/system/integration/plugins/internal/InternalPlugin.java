// Stand-in for the host platform, not module code: marker of plugin interfaces.
package com.elnovio.pl.system.integration.plugins.internal;

/**
 * Marker of the interfaces a plugin implementation can be registered for.
 */
public interface InternalPlugin {
}
