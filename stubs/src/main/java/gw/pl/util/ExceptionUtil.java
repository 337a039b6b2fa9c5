// Stand-in for the host platform, not module code: helpers over exception chains.
package gw.pl.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Helpers over chains of exception causes.
 */
public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /**
   * The first throwable of the type in the chain that starts at the given one (itself included), or null.
   */
  public static <T extends Throwable> T findExceptionOfTypeInCausalityChain(Class<T> type, Throwable throwable) {
    Map<Throwable, Boolean> seen = new IdentityHashMap<>();
    for (Throwable current = throwable; current != null && seen.put(current, Boolean.TRUE) == null; current = current.getCause()) {
      if (type.isInstance(current)) {
        return type.cast(current);
      }
    }
    return null;
  }
}
