// Stand-in for the host platform, not module code: invokes a method.
package gw.lang.reflect;

/**
 * Invokes one method; the context is the receiver, or null for a static method.
 */
public interface IMethodCallHandler {

  Object handleCall(Object context, Object... arguments);
}
