// Stand-in for the host platform, not module code: a bundle callback that does nothing by default.
package gw.transaction;

import gw.pl.persistence.core.Bundle;

/**
 * A {@link BundleTransactionCallback} whose methods do nothing; subclasses override what they need.
 */
public abstract class AbstractBundleTransactionCallback implements BundleTransactionCallback {

  @Override
  public void beforeCommit(Bundle bundle) {
  }

  @Override
  public void afterWriteToDatabase(Bundle bundle) {
  }

  @Override
  public void afterCommit(Bundle bundle) {
  }
}
