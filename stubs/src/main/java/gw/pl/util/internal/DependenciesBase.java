// Stand-in for the host platform, not module code: base of the class-keyed service registries.
package gw.pl.util.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry of services keyed by the class they are stored and looked up under.
 */
public abstract class DependenciesBase {
  private final Map<Class<?>, Object> _dependencies = new ConcurrentHashMap<>();
  private volatile boolean _initializing;

  protected DependenciesBase() {
  }

  @SuppressWarnings("unchecked")
  protected <T> T getDependency(Class<?> key) {
    return (T) _dependencies.get(key);
  }

  protected void setDependency(Class<?> key, Object dependency) {
    if (dependency == null) {
      _dependencies.remove(key);
    } else {
      _dependencies.put(key, dependency);
    }
  }

  protected void setInitializing(boolean initializing) {
    _initializing = initializing;
  }

  public boolean isInitializing() {
    return _initializing;
  }

  protected void clearDependencies() {
    _dependencies.clear();
  }
}
