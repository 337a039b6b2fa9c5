// Stand-in for the host platform, not module code: an aggregate function of a column select.
package gw.api.database;

import gw.entity.IEntityPropertyInfo;
import gw.entity.IQueryablePropertyInfo;

/**
 * An aggregate function over a property of the query's root table; the other selected columns group the rows.
 */
public final class DBFunction {

  /** The kinds of aggregate. */
  public enum Kind {
    MAX,
    COUNT
  }

  private final Kind _kind;
  private final IEntityPropertyInfo _property;

  private DBFunction(Kind kind, IQueryablePropertyInfo property) {
    _kind = kind;
    _property = (IEntityPropertyInfo) property;
  }

  /** The greatest non-null value of the property in each group. */
  public static DBFunction Max(IQueryablePropertyInfo property) {
    return new DBFunction(Kind.MAX, property);
  }

  /** The number of non-null values of the property in each group. */
  public static DBFunction Count(IQueryablePropertyInfo property) {
    return new DBFunction(Kind.COUNT, property);
  }

  public Kind getKind() {
    return _kind;
  }

  public IEntityPropertyInfo getProperty() {
    return _property;
  }
}
