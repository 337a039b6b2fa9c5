// Stand-in for the host platform, not module code: tells property methods apart.
package gw.internal.gosu.parser;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;

/**
 * Tells whether a method is the getter or setter of a property.
 */
public class GosuClassProxyFactory {

  private GosuClassProxyFactory() {
  }

  /** Whether the method is {@code getX()}, {@code isX()} (boolean) or {@code setX(x)}. */
  public static boolean isPropertyMethod(IMethodInfo methodInfo) {
    String name = methodInfo.getName();
    IParameterInfo[] parameters = methodInfo.getParameters();
    Class<?> returnClass = methodInfo.getReturnType() == null ? null : methodInfo.getReturnType().getBackingClass();
    if (parameters.length == 0 && returnClass != void.class) {
      return name.startsWith("get") && name.length() > 3
          || name.startsWith("is") && name.length() > 2 && (returnClass == boolean.class || returnClass == Boolean.class);
    }
    return parameters.length == 1 && name.startsWith("set") && name.length() > 3;
  }
}
