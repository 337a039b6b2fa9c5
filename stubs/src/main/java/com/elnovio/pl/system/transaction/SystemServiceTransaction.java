// Stand-in for the host platform, not module code: a transaction run by a system service.
package com.elnovio.pl.system.transaction;

/**
 * A transaction whose body is given as a block, run on behalf of a system service.
 */
public class SystemServiceTransaction extends ServerTransaction {

  /** A transaction body that may throw. */
  @FunctionalInterface
  public interface Body {

    /** Runs the body. */
    void run() throws Exception;
  }

  private final Body _body;

  public SystemServiceTransaction(Body body) {
    _body = body;
  }

  @Override
  public void run() throws Exception {
    _body.run();
  }
}
