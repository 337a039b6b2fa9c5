// Stand-in for the host platform, not module code: a source of configuration parameter declarations.
package com.elnovio.pl.system.server.config.manager;

import gw.api.system.ParameterKey;

/**
 * Supplies parameter keys that the system configuration should know about.
 */
public interface ParameterKeyProvider extends Iterable<ParameterKey> {
}
