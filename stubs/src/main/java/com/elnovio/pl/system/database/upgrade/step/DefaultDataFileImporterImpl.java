// Stand-in for the host platform, not module code: the step of the database upgrade that imports default data.
package com.elnovio.pl.system.database.upgrade.step;

/**
 * The default data import step; modules that import their own default data tell it so.
 */
public final class DefaultDataFileImporterImpl {

  private static volatile boolean _defaultDataImported;

  private DefaultDataFileImporterImpl() {
  }

  /** Records that default data was imported into the database. */
  public static void callDefaultDataImported() {
    _defaultDataImported = true;
  }

  /** Whether default data was imported since the server started. */
  public static boolean isDefaultDataImported() {
    return _defaultDataImported;
  }
}
