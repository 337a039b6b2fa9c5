// Stand-in for the host platform, not module code: a transaction failed and was rolled back.
package com.elnovio.pl.system.exception;

/**
 * Thrown by the transaction manager when a transaction's body or its commit fails; the cause is the failure.
 */
public class TransactionException extends Exception {
  public TransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
