// Stand-in for the host platform, not module code: the plugin interfaces and their implementations.
package com.elnovio.pl.system.integration.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The plugin configuration: the plugin interfaces modules declare, and the implementation registered
 * for each (the boot registers both).
 */
public class PluginConfig {
  private final Set<Class<?>> _pluginInterfaces = new LinkedHashSet<>();
  private final Map<Class<?>, List<PluginDef>> _pluginsByInterface = new LinkedHashMap<>();

  /**
   * Declares a plugin interface, e.g. one listed by a module's plugin config.
   */
  public synchronized void registerPluginInterface(Class<?> pluginInterface) {
    if (!pluginInterface.isInterface()) {
      throw new IllegalArgumentException(pluginInterface.getName() + " is not an interface");
    }
    _pluginInterfaces.add(pluginInterface);
  }

  /**
   * Registers an enabled implementation of a declared plugin interface.
   */
  public <T> void registerPlugin(Class<T> pluginInterface, T implementation) {
    registerPlugin(pluginInterface, implementation, true);
  }

  public synchronized <T> void registerPlugin(Class<T> pluginInterface, T implementation, boolean enabled) {
    if (!_pluginInterfaces.contains(pluginInterface)) {
      throw new IllegalArgumentException("Plugin interface " + pluginInterface.getName() + " is not declared");
    }
    if (!pluginInterface.isInstance(implementation)) {
      throw new IllegalArgumentException(implementation + " does not implement " + pluginInterface.getName());
    }
    _pluginsByInterface.computeIfAbsent(pluginInterface, key -> new ArrayList<>())
        .add(new PluginDef(implementation, enabled));
  }

  /**
   * Removes every implementation registered for the interface.
   */
  public synchronized void unregisterPlugins(Class<?> pluginInterface) {
    _pluginsByInterface.remove(pluginInterface);
  }

  /**
   * The implementations registered for the interface, in registration order (empty if none).
   */
  public synchronized List<PluginDef> getPlugins(Class<?> pluginInterface) {
    List<PluginDef> plugins = _pluginsByInterface.get(pluginInterface);
    return plugins == null ? Collections.emptyList() : new ArrayList<>(plugins);
  }

  /**
   * True if an enabled implementation is registered for the interface.
   */
  public synchronized boolean isPluginEnabled(Class<?> pluginInterface) {
    for (PluginDef plugin : getPlugins(pluginInterface)) {
      if (plugin.isEnabled()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first enabled implementation registered for the interface, or null.
   */
  public synchronized <T> T getPlugin(Class<T> pluginInterface) {
    for (PluginDef plugin : getPlugins(pluginInterface)) {
      if (plugin.isEnabled()) {
        return pluginInterface.cast(plugin.getInternalPlugin());
      }
    }
    return null;
  }
}
