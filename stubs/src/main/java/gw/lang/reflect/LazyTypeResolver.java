// Stand-in for the host platform, not module code: a type found on first use.
package gw.lang.reflect;

import java.util.function.Supplier;

/**
 * Finds a type on first use and keeps it.
 */
public class LazyTypeResolver {
  private final Supplier<IType> _resolver;
  private volatile IType _type;

  public LazyTypeResolver(Supplier<IType> resolver) {
    _resolver = resolver;
  }

  /** The type, found on the first call. */
  public Object get() {
    if (_type == null) {
      _type = _resolver.get();
    }
    return _type;
  }
}
