// Stand-in for the host platform, not module code: the database the server runs on (the in-memory store).
package com.elnovio.pl.system.database;

/**
 * The database the server runs on: here the in-memory store, which is empty whenever the server starts.
 */
public class Database {

  private final boolean _startedFromEmptyDB;

  public Database(boolean startedFromEmptyDB) {
    _startedFromEmptyDB = startedFromEmptyDB;
  }

  /** Whether the database held no data when the server started. */
  public boolean isStartedFromEmptyDB() {
    return _startedFromEmptyDB;
  }
}
