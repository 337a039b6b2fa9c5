// Stand-in for the host platform, not module code: access to the configured plugins.
package gw.plugin;

import com.elnovio.pl.system.dependency.PLDependencies;

/**
 * Gives the configured implementation of a plugin interface.
 */
public final class Plugins {
  private Plugins() {
  }

  /**
   * The enabled implementation registered for the interface; throws if there is none.
   */
  public static <T> T get(Class<T> pluginInterface) {
    T plugin = PLDependencies.getPluginConfig().getPlugin(pluginInterface);
    if (plugin == null) {
      throw new IllegalStateException("No enabled plugin is registered for " + pluginInterface.getName());
    }
    return plugin;
  }
}
