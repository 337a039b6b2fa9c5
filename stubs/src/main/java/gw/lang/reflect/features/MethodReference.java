// Stand-in for the host platform, not module code: a reference to a method of a type.
package gw.lang.reflect.features;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IType;

/**
 * A reference to the method of that name and parameter types on a type.
 */
public class MethodReference<R, T> implements IMethodReference<R, T> {
  private final IType _rootType;
  private final String _methodName;
  private final IType[] _parameterTypes;

  /** The bound values are the arguments bound to the reference; none are used here. */
  public MethodReference(IType rootType, String methodName, IType[] parameterTypes, Object[] boundValues) {
    _rootType = rootType;
    _methodName = methodName;
    _parameterTypes = parameterTypes;
  }

  @Override
  public IType getRootType() {
    return _rootType;
  }

  @Override
  public IMethodInfo getMethodInfo() {
    return _rootType.getTypeInfo().getMethod(_methodName, _parameterTypes);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MethodReference && ((MethodReference<?, ?>) other)._rootType.equals(_rootType)
        && ((MethodReference<?, ?>) other)._methodName.equals(_methodName)
        && java.util.Arrays.equals(((MethodReference<?, ?>) other)._parameterTypes, _parameterTypes);
  }

  @Override
  public int hashCode() {
    return _rootType.hashCode() * 31 + _methodName.hashCode();
  }
}
