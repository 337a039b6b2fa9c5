// Stand-in for the host platform, not module code: a property of an entity type.
package gw.entity;

/**
 * A property of an entity type: a column, a typekey column, a link, an array or a one-to-one.
 */
public interface IEntityPropertyInfo extends IQueryablePropertyInfo {

  /** The entity type that declares the property. */
  IEntityType getOwnersType_Entity();

  /** The property's description from the data model. */
  String getDescription_Entity();
}
