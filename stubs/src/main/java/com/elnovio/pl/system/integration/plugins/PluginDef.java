// Stand-in for the host platform, not module code: one registered plugin implementation.
package com.elnovio.pl.system.integration.plugins;

/**
 * One plugin implementation registered for a plugin interface.
 */
public class PluginDef {
  private final Object _implementation;
  private final boolean _enabled;

  public PluginDef(Object implementation, boolean enabled) {
    _implementation = implementation;
    _enabled = enabled;
  }

  /**
   * The implementation instance.
   */
  public Object getInternalPlugin() {
    return _implementation;
  }

  public boolean isEnabled() {
    return _enabled;
  }
}
