// Stand-in for the host platform, not module code: a lazily computed value, computed once under a lock.
package gw.util.concurrent;

/**
 * A value computed by {@link #init()} on the first {@link #get()}, exactly once, under a lock.
 */
public abstract class LockingLazyVar<T> {
  private volatile boolean _loaded;
  private T _value;

  /**
   * Computes the value.
   */
  protected abstract T init();

  public T get() {
    if (!_loaded) {
      synchronized (this) {
        if (!_loaded) {
          _value = init();
          _loaded = true;
        }
      }
    }
    return _value;
  }

  public boolean isLoaded() {
    return _loaded;
  }
}
