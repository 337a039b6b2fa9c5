// Stand-in for the host platform, not module code: a foreign-key link of an entity type.
package gw.entity;

/**
 * A foreign key from the owning entity to another entity.
 */
public interface ILinkPropertyInfo extends IEntityPropertyInfo {

  /** The entity type the link points at. */
  IEntityType getFeatureType_Entity();
}
