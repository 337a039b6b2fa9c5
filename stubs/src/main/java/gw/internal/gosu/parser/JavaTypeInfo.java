// Stand-in for the host platform, not module code: the members of a Java type, found by reflection.
package gw.internal.gosu.parser;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;

/**
 * The members of a Java type: its public methods (static ones included), properties from its getters
 * ({@code getX()}, {@code isX()}, with {@code setX(..)}), its public fields, and for iterables and arrays the
 * enhancements the generated rule code calls ({@link Enhancements}).
 */
public class JavaTypeInfo extends TypeInfoBase {
  private final IType _ownersType;
  private final Class<?> _class;
  private final Map<TypeVariable<?>, IType> _substitutions;

  public JavaTypeInfo(IType ownersType, Class<?> javaClass, Map<TypeVariable<?>, IType> substitutions) {
    _ownersType = ownersType;
    _class = javaClass;
    _substitutions = substitutions;
  }

  @Override
  protected void build(List<IPropertyInfo> properties, List<IMethodInfo> methods) {
    Map<String, JavaMethodInfo> getters = new LinkedHashMap<>();
    Map<String, JavaMethodInfo> setters = new LinkedHashMap<>();
    Method[] javaMethods = _class.getMethods();
    Arrays.sort(javaMethods, Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
    Map<String, JavaMethodInfo> bySignature = new LinkedHashMap<>();
    for (Method method : javaMethods) {
      if (method.isBridge() || method.isSynthetic()) {
        continue;
      }
      String signature = method.getName() + Arrays.toString(method.getParameterTypes());
      JavaMethodInfo existing = bySignature.get(signature);
      if (existing != null && !existing.getRawMethod().getDeclaringClass().isAssignableFrom(method.getDeclaringClass())) {
        continue;
      }
      JavaMethodInfo methodInfo = new JavaMethodInfo(_ownersType, method, _substitutions);
      bySignature.put(signature, methodInfo);
    }
    for (JavaMethodInfo methodInfo : bySignature.values()) {
      methods.add(methodInfo);
      Method method = methodInfo.getRawMethod();
      if (Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      String name = method.getName();
      if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
        if (name.startsWith("get") && name.length() > 3) {
          getters.putIfAbsent(name.substring(3), methodInfo);
        } else if (name.startsWith("is") && name.length() > 2
            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
          getters.putIfAbsent(name.substring(2), methodInfo);
        }
      } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
        setters.putIfAbsent(name.substring(3), methodInfo);
      }
    }
    for (Map.Entry<String, JavaMethodInfo> getter : getters.entrySet()) {
      properties.add(new JavaPropertyInfo(_ownersType, getter.getKey(), getter.getValue(), setters.get(getter.getKey())));
    }
    for (Field field : _class.getFields()) {
      if (!getters.containsKey(field.getName())) {
        properties.add(new JavaFieldPropertyInfo(_ownersType, field, _substitutions));
      }
    }
    // Enhancements here are fixed: arrays get a `length` property, and iterable types get the
    // members added by `Enhancements`. Real Gosu instead adds the members of every enhancement
    // type loaded for the owner.
    if (_ownersType.isArray()) {
      properties.add(new EnhancementPropertyInfo(_ownersType, "length", false, TypeSystem.get(int.class), Array::getLength));
    }
    if (TypeRelations.isIterable(_ownersType)) {
      Enhancements.addIterableEnhancements(_ownersType, properties, methods);
    }
  }
}
