// Stand-in for the host platform, not module code: a lazily computed value without a lock (XML layer copy).
package gw.internal.xml.util;

/**
 * A value computed by {@link #init()} on the first {@link #get()}. Without a lock, two threads may both
 * compute it; the first value stored is kept.
 */
public abstract class LocklessLazyVar<T> {
  private volatile Holder<T> _holder;

  /**
   * Computes the value.
   */
  protected abstract T init();

  public T get() {
    Holder<T> holder = _holder;
    if (holder == null) {
      Holder<T> computed = new Holder<>(init());
      synchronized (this) {
        if (_holder == null) {
          _holder = computed;
        }
        holder = _holder;
      }
    }
    return holder._value;
  }

  private static final class Holder<T> {
    private final T _value;

    private Holder(T value) {
      _value = value;
    }
  }
}
