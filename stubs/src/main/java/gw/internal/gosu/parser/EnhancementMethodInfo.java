// Stand-in for the host platform, not module code: a method the type system adds to a type (an enhancement).
package gw.internal.gosu.parser;

import java.util.function.Function;

import gw.lang.reflect.IMethodCallHandler;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;

/**
 * A method added to a type by the type system, e.g. {@code where(block)} on iterables; its return type may
 * depend on the argument types.
 */
public class EnhancementMethodInfo extends FeatureInfoBase implements IMethodInfo {
  private final IParameterInfo[] _parameters;
  private final IType _returnType;
  private final Function<IType[], IType> _returnTypeForArguments;
  private final IMethodCallHandler _callHandler;

  public EnhancementMethodInfo(IType ownersType, String name, IType[] parameterTypes, IType returnType,
                               Function<IType[], IType> returnTypeForArguments, IMethodCallHandler callHandler) {
    super(ownersType, name, false, false);
    _parameters = new IParameterInfo[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      _parameters[i] = new ParameterInfo(ownersType, "p" + i, parameterTypes[i]);
    }
    _returnType = returnType;
    _returnTypeForArguments = returnTypeForArguments;
    _callHandler = callHandler;
  }

  @Override
  public IParameterInfo[] getParameters() {
    return _parameters.clone();
  }

  @Override
  public IType getReturnType() {
    return _returnType;
  }

  /** The return type of a call with arguments of these types. */
  public IType getReturnType(IType[] argumentTypes) {
    return _returnTypeForArguments == null ? _returnType : _returnTypeForArguments.apply(argumentTypes);
  }

  @Override
  public String getReturnDescription() {
    return null;
  }

  @Override
  public IMethodCallHandler getCallHandler() {
    return _callHandler;
  }
}
