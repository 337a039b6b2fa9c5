// Stand-in for the host platform, not module code: the property table of an entity type.
package gw.entity;

import java.util.List;

/**
 * The properties of an entity type, looked up by name, and the metadata preloaders read.
 */
public interface IEntityTypeInfo {

  /** The property with that name (inherited ones included), or null. */
  IQueryablePropertyInfo getProperty(CharSequence name);

  /** Every property, inherited ones included. */
  List<IEntityPropertyInfo> getProperties();

  /** The arrays this type owns. */
  List<IArrayPropertyInfo> getCachedOwnedArraysInDMFile();

  /** The links of this type that point at its owners. */
  List<ILinkPropertyInfo> getCachedOwnerLinksInDMFile();

  /** The foreign keys of the arrays this type owns. */
  List<ILinkPropertyInfo> getCachedArrayForeignKeysInDMFile();
}
