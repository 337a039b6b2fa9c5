// Stand-in for the host platform, not module code: a callback run around a bundle's commit.
package gw.transaction;

import gw.pl.persistence.core.Bundle;

/**
 * A callback registered on a bundle and run around its commit.
 */
public interface BundleTransactionCallback {

  /** Runs before the bundle's commit callbacks and writes. */
  void beforeCommit(Bundle bundle);

  /** Runs after the bundle's rows are written, before the commit ends. */
  void afterWriteToDatabase(Bundle bundle);

  /** Runs after the commit ended. */
  void afterCommit(Bundle bundle);
}
