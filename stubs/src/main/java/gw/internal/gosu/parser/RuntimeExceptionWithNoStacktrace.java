// Stand-in for the host platform, not module code: an exception thrown without a stack trace.
package gw.internal.gosu.parser;

/**
 * A runtime exception that records no stack trace.
 */
public class RuntimeExceptionWithNoStacktrace extends RuntimeException {

  public RuntimeExceptionWithNoStacktrace(String message) {
    super(message, null, false, false);
  }
}
