// Stand-in for the host platform, not module code: an entity type that names the entity class it is of.
package gw.pl.persistence.type;

import gw.entity.IEntityType;

/**
 * The entity type of the entity class T, as {@code X.TYPE.get()} gives it, so that queries created from it are
 * typed.
 */
public interface TypedEntityType<T> extends IEntityType {
}
