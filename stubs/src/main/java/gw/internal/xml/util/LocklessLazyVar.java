// Stand-in for the host platform, not module code: a lazily computed value without a lock (XML layer copy).
package gw.internal.xml.util;

/**
 * The XML layer's name for {@link gw.util.concurrent.LocklessLazyVar}: a value computed by {@code init()} on the
 * first {@code get()}, without a lock.
 */
public abstract class LocklessLazyVar<T> extends gw.util.concurrent.LocklessLazyVar<T> {
}
