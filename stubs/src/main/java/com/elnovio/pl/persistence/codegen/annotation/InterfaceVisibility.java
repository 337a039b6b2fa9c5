// Stand-in for the host platform, not module code: where an entity interface is exposed.
package com.elnovio.pl.persistence.codegen.annotation;

/**
 * Where the methods of an interface marked {@link EntityInterface} are exposed.
 */
public enum InterfaceVisibility {
  /** On the public entity class. */
  DOMAIN,
  /** Only on the entity's internal interface. */
  INTERNAL
}
