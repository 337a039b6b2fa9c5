// Stand-in for the host platform, not module code: one row of a column select.
package gw.api.database;

import java.util.Arrays;

/**
 * One row of a column select: the values of the selected columns, by position.
 */
public final class QueryRow {

  private final Object[] _values;

  public QueryRow(Object[] values) {
    _values = values;
  }

  /** The value of the column at that position (a Key for an ID or a link, the typekey for a typekey column). */
  public Object getColumn(int index) {
    return _values[index];
  }

  @Override
  public String toString() {
    return Arrays.toString(_values);
  }
}
