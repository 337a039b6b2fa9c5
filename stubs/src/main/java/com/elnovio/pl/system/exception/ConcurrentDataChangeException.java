// Stand-in for the host platform, not module code: a bean was changed by someone else meanwhile.
package com.elnovio.pl.system.exception;

/**
 * Thrown when data being committed was changed by another transaction since it was read.
 */
public class ConcurrentDataChangeException extends RuntimeException {
  public ConcurrentDataChangeException() {
    super("The data was changed by another transaction since it was read");
  }

  public ConcurrentDataChangeException(String message) {
    super(message);
  }
}
