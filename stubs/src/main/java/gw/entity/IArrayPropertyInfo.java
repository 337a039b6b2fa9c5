// Stand-in for the host platform, not module code: an array property of an entity type.
package gw.entity;

/**
 * An array: the beans of another entity type whose foreign key points at the owner.
 */
public interface IArrayPropertyInfo extends IEntityPropertyInfo {

  /** The entity type of the array's elements. */
  IEntityType getFeatureType_Entity();

  /** The foreign key on the element type that points at the owner. */
  ILinkPropertyInfo getArrayForeignKey();
}
