// Stand-in for the host platform, not module code: a type info over lists of properties and methods.
package gw.internal.gosu.parser;

import java.util.ArrayList;
import java.util.List;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.features.BoundPropertyReference;

/**
 * A type info that finds properties and methods in the lists its subclass fills.
 */
public abstract class TypeInfoBase implements ITypeInfo {
  private List<IPropertyInfo> _properties;
  private List<IMethodInfo> _methods;

  /** Fills the two lists, once. */
  protected abstract void build(List<IPropertyInfo> properties, List<IMethodInfo> methods);

  private synchronized void ensureBuilt() {
    if (_properties == null) {
      List<IPropertyInfo> properties = new ArrayList<>();
      List<IMethodInfo> methods = new ArrayList<>();
      build(properties, methods);
      _methods = methods;
      _properties = properties;
    }
  }

  @Override
  public List<? extends IPropertyInfo> getProperties() {
    ensureBuilt();
    return _properties;
  }

  @Override
  public IPropertyInfo getProperty(CharSequence propertyName) {
    ensureBuilt();
    for (IPropertyInfo property : _properties) {
      if (property.getName().contentEquals(propertyName)) {
        return property;
      }
    }
    return null;
  }

  @Override
  public List<? extends IMethodInfo> getMethods() {
    ensureBuilt();
    return _methods;
  }

  @Override
  public IMethodInfo getMethod(CharSequence methodName, IType... parameterTypes) {
    ensureBuilt();
    for (IMethodInfo method : _methods) {
      IParameterInfo[] parameters = method.getParameters();
      if (method.getName().contentEquals(methodName) && parameters.length == parameterTypes.length) {
        boolean same = true;
        for (int i = 0; i < parameters.length; i++) {
          same &= parameters[i].getFeatureType().equals(parameterTypes[i]);
        }
        if (same) {
          return method;
        }
      }
    }
    return findCallable(_methods, methodName, parameterTypes);
  }

  /** The best method of that name callable with the argument types: exact types first, then widening. */
  public static IMethodInfo findCallable(List<? extends IMethodInfo> methods, CharSequence methodName, IType[] argumentTypes) {
    IMethodInfo best = null;
    int bestScore = Integer.MAX_VALUE;
    for (IMethodInfo method : methods) {
      IParameterInfo[] parameters = method.getParameters();
      if (!method.getName().contentEquals(methodName) || parameters.length != argumentTypes.length) {
        continue;
      }
      int score = 0;
      for (int i = 0; i < parameters.length && score >= 0; i++) {
        int argumentScore = argumentScore(parameters[i].getFeatureType(), argumentTypes[i]);
        score = argumentScore < 0 ? -1 : score + argumentScore;
      }
      if (score >= 0 && score < bestScore) {
        best = method;
        bestScore = score;
      }
    }
    return best;
  }

  private static int argumentScore(IType parameterType, IType argumentType) {
    if (argumentType == null || parameterType == argumentType) {
      return 0;
    }
    if (TypeRelations.isAssignable(parameterType, argumentType)) {
      return 1;
    }
    if (TypeSystem.isNumericType(parameterType) && TypeSystem.isNumericType(argumentType)) {
      return 2;
    }
    if (parameterType.isPrimitive() && TypeSystem.getBoxType(parameterType) == argumentType) {
      return 1;
    }
    if (isPropertyReference(argumentType) && parameterType.getBackingClass() != null
        && IPropertyInfo.class.isAssignableFrom(parameterType.getBackingClass())) {
      return 3;
    }
    return -1;
  }

  /** A property reference ({@code root#Prop}) can be passed where a property info is expected. */
  private static boolean isPropertyReference(IType type) {
    return type.getBackingClass() != null && BoundPropertyReference.class.isAssignableFrom(type.getBackingClass());
  }
}
