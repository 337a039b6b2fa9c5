// Stand-in for the host platform, not module code: marks an interface an entity delegate implements.
package com.elnovio.pl.persistence.codegen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface whose methods an entity exposes by forwarding them to its delegate.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityInterface {

  /** Where the methods are exposed. */
  InterfaceVisibility value();
}
