// Stand-in for the host platform, not module code: the server's view of the configuration parameters.
package com.elnovio.pl.system.server.config.manager;

import gw.api.system.ParameterKey;

/**
 * The configuration parameters known to the server.
 */
public interface SystemConfiguration {
  /**
   * The key of that name (case-insensitive), or null.
   */
  ParameterKey getParameterKey(String name);
}
