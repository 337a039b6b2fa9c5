// Stand-in for the host platform, not module code: type assignability.
package gw.api.util;

import gw.internal.gosu.parser.TypeRelations;
import gw.lang.reflect.IType;

/**
 * Type assignability.
 */
public class TypeUtil {

  private TypeUtil() {
  }

  /** Whether a value of type {@code from} can be assigned to type {@code to}. */
  public static boolean isNominallyOrStructurallyAssignable(IType to, IType from) {
    return TypeRelations.isAssignable(to, from);
  }
}
