// Stand-in for the host platform, not module code: the list of every registry class the platform knows.
package gw.pl.util.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registry classes (subclasses of {@link DependenciesBase}) known to the platform.
 */
public class AllDependenciesState {
  private static final List<Class<? extends DependenciesBase>> _registryClasses = new CopyOnWriteArrayList<>();

  private AllDependenciesState() {
  }

  public static void registryDependenciesClass(Class<? extends DependenciesBase> registryClass) {
    if (!_registryClasses.contains(registryClass)) {
      _registryClasses.add(registryClass);
    }
  }

  public static List<Class<? extends DependenciesBase>> getRegistryDependenciesClasses() {
    return List.copyOf(_registryClasses);
  }
}
