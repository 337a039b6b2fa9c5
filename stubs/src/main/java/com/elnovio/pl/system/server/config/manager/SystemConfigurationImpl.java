// Stand-in for the host platform, not module code: the configuration parameters, extended by modules.
package com.elnovio.pl.system.server.config.manager;

import gw.api.system.PLConfigParameters;
import gw.api.system.ParameterKey;
import gw.util.CiHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Knows the platform parameters and those of every registered {@link ParameterKeyProvider}. A key's value
 * comes from the key itself (declared default, or the system property of its name).
 */
public class SystemConfigurationImpl implements SystemConfiguration {
  private final Map<String, ParameterKey> _keysByName = new CiHashMap<>();
  private final List<ParameterKeyProvider> _extensions = new ArrayList<>();

  public SystemConfigurationImpl() {
    _keysByName.putAll(PLConfigParameters.getAllKeys());
  }

  /**
   * Adds the provider's keys; a name already known to another key is refused.
   */
  public synchronized void registerExtension(ParameterKeyProvider extension) {
    if (_extensions.contains(extension)) {
      return;
    }
    for (ParameterKey key : extension) {
      ParameterKey known = _keysByName.get(key.getName());
      if (known != null && known != key) {
        throw new IllegalStateException("Configuration parameter " + key.getName() + " is declared twice");
      }
    }
    for (ParameterKey key : extension) {
      _keysByName.put(key.getName(), key);
    }
    _extensions.add(extension);
  }

  @Override
  public synchronized ParameterKey getParameterKey(String name) {
    return _keysByName.get(name);
  }
}
