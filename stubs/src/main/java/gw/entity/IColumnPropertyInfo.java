// Stand-in for the host platform, not module code: a column property of an entity type.
package gw.entity;

/**
 * A plain column (or typekey column) of an entity type.
 */
public interface IColumnPropertyInfo extends IEntityPropertyInfo {

  /** The Java class of the column's values. */
  Class<?> getColumnClass();

  /** The value a new row gets when none is given, or null. */
  Object getDefaultValue();
}
