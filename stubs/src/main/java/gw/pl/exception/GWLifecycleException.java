// Stand-in for the host platform, not module code: a server phase cannot proceed.
package gw.pl.exception;

/**
 * Thrown when the server cannot enter or leave a phase, e.g. a module cannot start.
 */
public class GWLifecycleException extends Exception {
  public GWLifecycleException(String message) {
    super(message);
  }
}
