// Stand-in for the host platform, not module code: run-time helpers of compiled code.
package gw.internal.gosu.runtime;

import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * Run-time helpers of compiled code.
 */
public class GosuRuntimeMethods {

  private GosuRuntimeMethods() {
  }

  /** The type of the object. */
  public static IType getType(Object object) {
    return TypeSystem.getFromObject(object);
  }
}
