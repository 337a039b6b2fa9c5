// Stand-in for the host platform, not module code: the type of a method.
package gw.internal.gosu.parser;

import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IMethodInfo;

/**
 * The type of a method: its signature.
 */
public class FunctionType extends AbstractType {
  private final IMethodInfo _methodInfo;

  public FunctionType(IMethodInfo methodInfo) {
    _methodInfo = methodInfo;
  }

  @Override
  public String getName() {
    return _methodInfo.getName() + "()";
  }
}
