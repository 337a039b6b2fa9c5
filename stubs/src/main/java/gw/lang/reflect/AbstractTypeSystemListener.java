// Stand-in for the host platform, not module code: a base for type refresh listeners.
package gw.lang.reflect;

/**
 * A type refresh listener that ignores every notification unless overridden.
 */
public abstract class AbstractTypeSystemListener implements ITypeLoaderListener {

  @Override
  public void refreshedTypes(RefreshRequest request) {
  }

  @Override
  public void refreshed() {
  }
}
