// Stand-in for the host platform, not module code: finds and uses the members of types.
package gw.internal.gosu.parser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import gw.lang.reflect.IMethodCallHandler;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.java.IJavaMethodInfo;
import gw.lang.reflect.java.IJavaType;

/**
 * Finds the properties and methods of a type (falling back to the Java class of a non-Java type), and reads
 * properties and calls methods on values.
 */
public class MemberResolver {

  private MemberResolver() {
  }

  /** The property of that name, or null. */
  public static IPropertyInfo findProperty(IType type, String name) {
    ITypeInfo typeInfo = type.getTypeInfo();
    IPropertyInfo property = typeInfo == null ? null : typeInfo.getProperty(name);
    if (property == null) {
      ITypeInfo javaTypeInfo = javaFallback(type);
      property = javaTypeInfo == null ? null : javaTypeInfo.getProperty(name);
    }
    return property;
  }

  /** The methods of the type, those of its Java class after them for a non-Java type. */
  public static List<IMethodInfo> getMethods(IType type) {
    List<IMethodInfo> methods = new ArrayList<>();
    ITypeInfo typeInfo = type.getTypeInfo();
    if (typeInfo != null) {
      methods.addAll(typeInfo.getMethods());
    }
    ITypeInfo javaTypeInfo = javaFallback(type);
    if (javaTypeInfo != null) {
      methods.addAll(javaTypeInfo.getMethods());
    }
    return methods;
  }

  private static ITypeInfo javaFallback(IType type) {
    if (type instanceof IJavaType || type.isArray() || type instanceof MetaType || type.getBackingClass() == null
        || type.getBackingClass().isPrimitive()) {
      return null;
    }
    return JavaType.get(type.getBackingClass()).getTypeInfo();
  }

  /** The value of the property on the root (a static property ignores the root). */
  public static Object readProperty(IPropertyInfo property, Object root) {
    if (property.isStatic()) {
      return property.getAccessor().getValue(null);
    }
    if (root == null) {
      return null;
    }
    if (!(property instanceof EnhancementPropertyInfo)) {
      IPropertyInfo javaProperty = JavaType.get(root.getClass()).getTypeInfo().getProperty(property.getName());
      if (javaProperty != null) {
        return javaProperty.getAccessor().getValue(root);
      }
    }
    return property.getAccessor().getValue(root);
  }

  /** Calls the method on the root (a static method ignores the root). */
  public static Object callMethod(IMethodInfo method, Object root, Object[] arguments) {
    if (!method.isStatic() && root == null) {
      throw new NullPointerException("Method " + method.getName() + " called on null");
    }
    Object context = method.isStatic() ? null : root;
    if (method instanceof IJavaMethodInfo) {
      Method rawMethod = ((IJavaMethodInfo) method).getRawMethod();
      if (context == null || rawMethod.getDeclaringClass().isInstance(context)) {
        return JavaMethodInfo.invoke(rawMethod, context, arguments);
      }
    }
    IMethodCallHandler callHandler = method.getCallHandler();
    if (callHandler != null) {
      return callHandler.handleCall(context, arguments);
    }
    for (Method rawMethod : context.getClass().getMethods()) {
      if (rawMethod.getName().equals(method.getName()) && rawMethod.getParameterCount() == arguments.length) {
        return JavaMethodInfo.invoke(rawMethod, context, arguments);
      }
    }
    throw new IllegalStateException("Cannot call " + method.getName() + " on " + context.getClass().getName());
  }
}
