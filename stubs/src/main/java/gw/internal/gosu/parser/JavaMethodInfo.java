// Stand-in for the host platform, not module code: a method of a Java class.
package gw.internal.gosu.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import gw.lang.reflect.IMethodCallHandler;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.IJavaMethodInfo;

/**
 * A public method of a Java class, with the type arguments of its owner applied to its signature.
 */
public class JavaMethodInfo extends FeatureInfoBase implements IJavaMethodInfo {
  private final Method _method;
  private final IParameterInfo[] _parameters;
  private final IType _returnType;

  public JavaMethodInfo(IType ownersType, Method method, Map<TypeVariable<?>, IType> substitutions) {
    super(ownersType, method.getName(), Modifier.isStatic(method.getModifiers()),
        method.isAnnotationPresent(Deprecated.class));
    _method = method;
    Type[] parameterTypes = method.getGenericParameterTypes();
    if (parameterTypes.length != method.getParameterCount()) {
      parameterTypes = method.getParameterTypes();
    }
    _parameters = new IParameterInfo[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      _parameters[i] = new ParameterInfo(ownersType, method.getParameters()[i].getName(),
          JavaTypeConverter.toType(parameterTypes[i], substitutions));
    }
    _returnType = JavaTypeConverter.toType(method.getGenericReturnType(), substitutions);
  }

  @Override
  public Method getRawMethod() {
    return _method;
  }

  @Override
  public IParameterInfo[] getParameters() {
    return _parameters.clone();
  }

  @Override
  public IType getReturnType() {
    return _returnType;
  }

  @Override
  public String getReturnDescription() {
    return null;
  }

  @Override
  public IMethodCallHandler getCallHandler() {
    return (context, arguments) -> invoke(_method, context, arguments);
  }

  /** Calls the method, converting numeric arguments to the parameter classes; unwraps the method's own exception. */
  static Object invoke(Method method, Object context, Object[] arguments) {
    Class<?>[] parameterClasses = method.getParameterTypes();
    Object[] converted = new Object[parameterClasses.length];
    for (int i = 0; i < parameterClasses.length; i++) {
      converted[i] = Coercions.coerce(arguments == null ? null : arguments[i], parameterClasses[i]);
    }
    try {
      method.setAccessible(true);
      return method.invoke(context, converted);
    } catch (InvocationTargetException e) {
      throw Coercions.unchecked(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
