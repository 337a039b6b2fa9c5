// Stand-in for the host platform, not module code: a process of that kind is already running.
package com.elnovio.pl.system.exception;

/**
 * Thrown when a batch process is started while one of the same type is still running.
 */
public class AlreadyRunningException extends RuntimeException {
  public AlreadyRunningException(String message) {
    super(message);
  }
}
