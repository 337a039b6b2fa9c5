// Stand-in for the host platform, not module code: the database the server runs on (the in-memory store).
package com.elnovio.pl.system.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The database the server runs on: the in-memory store, and what its schema and data model version are. The store
 * is empty whenever the server starts, and then was written by the current data model (version null). A database
 * written by an older data model is described by its minor version and by how its tables differ from the current
 * metadata: the columns it has that the metadata lacks ({@link #createColumn}) and the columns of the metadata it
 * lacks ({@link #dropColumn}); its rows are put in the store.
 */
public class Database {

  private final boolean _startedFromEmptyDB;
  private Integer _dataModelMinorVersion;
  private final Map<String, Set<String>> _createdColumns = new HashMap<>();
  private final Map<String, Set<String>> _droppedColumns = new HashMap<>();

  /** A database written by the current data model. */
  public Database(boolean startedFromEmptyDB) {
    this(startedFromEmptyDB, null);
  }

  /** A database written by the data model of that minor version (null: the current one). */
  public Database(boolean startedFromEmptyDB, Integer dataModelMinorVersion) {
    _startedFromEmptyDB = startedFromEmptyDB;
    _dataModelMinorVersion = dataModelMinorVersion;
  }

  /** Whether the database held no data when the server started. */
  public boolean isStartedFromEmptyDB() {
    return _startedFromEmptyDB;
  }

  /** The minor version of the data model that wrote the data, or null for the current one. */
  public synchronized Integer getDataModelMinorVersion() {
    return _dataModelMinorVersion;
  }

  /** Records the data model version of the data (null: the current one, after an upgrade). */
  public synchronized void setDataModelMinorVersion(Integer dataModelMinorVersion) {
    _dataModelMinorVersion = dataModelMinorVersion;
  }

  /** Adds the column to the table (a column the current metadata may lack). */
  public synchronized void createColumn(String table, String column) {
    _createdColumns.computeIfAbsent(lower(table), t -> new HashSet<>()).add(lower(column));
    _droppedColumns.getOrDefault(lower(table), new HashSet<>()).remove(lower(column));
  }

  /** Removes the column from the table (a column of the current metadata, or one created before). */
  public synchronized void dropColumn(String table, String column) {
    _createdColumns.getOrDefault(lower(table), new HashSet<>()).remove(lower(column));
    _droppedColumns.computeIfAbsent(lower(table), t -> new HashSet<>()).add(lower(column));
  }

  /** Whether the column was created in the table. */
  public synchronized boolean isColumnCreated(String table, String column) {
    return _createdColumns.getOrDefault(lower(table), Set.of()).contains(lower(column));
  }

  /** Whether the column was dropped from the table. */
  public synchronized boolean isColumnDropped(String table, String column) {
    return _droppedColumns.getOrDefault(lower(table), Set.of()).contains(lower(column));
  }

  private static String lower(String name) {
    return name.toLowerCase(Locale.ROOT);
  }
}
