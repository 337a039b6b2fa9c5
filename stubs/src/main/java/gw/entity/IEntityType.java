// Stand-in for the host platform, not module code: the type of an entity.
package gw.entity;

import gw.lang.reflect.IType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The type of an entity (or of an entity-level interface); one canonical instance per entity.
 */
public interface IEntityType extends IType {

  /** The full name, e.g. "entity.Rule". */
  String getName();

  /** The name without package, e.g. "Rule". */
  String getRelativeName();

  /** The entity's display name. */
  String getDisplayName_Entity();

  /** The direct entity supertype, or null for a root. */
  IEntityType getSupertype_Entity();

  /** Every entity type below this one, at any depth (not this one). */
  Collection<IEntityType> getAllSubtypes();

  /** The entity types directly below this one. */
  Collection<IEntityType> getImmediateSubtypes();

  /** Whether no bean of exactly this type can exist. */
  boolean isAbstract();

  /** The key of this type in its root's subtype typelist, or null. */
  TypeKey getSubtypeTypeKey();

  /** The properties of this type, inherited ones included. */
  IEntityTypeInfo getTypeInfo_Entity();

  /** The properties of this type, inherited ones included. */
  Iterator<IEntityPropertyInfo> getEntityProperties();

  /** The Java class of the entity (or entity-level interface). */
  Class<?> getBackingClass();

  /** The entity types this one extends or implements, directly. */
  List<IEntityType> getDirectSupertypes();
}
