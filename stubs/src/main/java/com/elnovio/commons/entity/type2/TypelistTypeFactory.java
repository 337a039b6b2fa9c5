// Stand-in for the host platform, not module code: the naming of typelist types.
package com.elnovio.commons.entity.type2;

/**
 * The type-system naming of typelists.
 */
public final class TypelistTypeFactory {

  /** The package prefix of every typelist's full name. */
  public static final String TYPELIST_PREFIX = "typekey.";

  private TypelistTypeFactory() {
  }
}
