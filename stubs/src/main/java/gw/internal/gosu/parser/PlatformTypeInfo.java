// Stand-in for the host platform, not module code: the members of a non-Java type with a backing class.
package gw.internal.gosu.parser;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import gw.entity.IEntityType;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * The members of a type that is not a Java type but has a backing class (entity types, typelists): for an entity
 * type its entity properties first, then the properties and methods of its classes and interfaces.
 */
public class PlatformTypeInfo extends TypeInfoBase {
  private final IType _ownersType;
  private final Class<?> _backingClass;

  public PlatformTypeInfo(IType ownersType, Class<?> backingClass) {
    _ownersType = ownersType;
    _backingClass = backingClass;
  }

  @Override
  protected void build(List<IPropertyInfo> properties, List<IMethodInfo> methods) {
    Set<String> names = new HashSet<>();
    if (_ownersType instanceof IEntityType) {
      for (IPropertyInfo property : ((IEntityType) _ownersType).getTypeInfo_Entity().getProperties()) {
        properties.add(property);
        names.add(property.getName());
      }
    }
    JavaTypeInfo javaTypeInfo = new JavaTypeInfo(_ownersType, _backingClass, Collections.emptyMap());
    for (IPropertyInfo property : javaTypeInfo.getProperties()) {
      if (isOwnMember(property) && names.add(property.getName())) {
        properties.add(property);
      }
    }
    for (IMethodInfo method : javaTypeInfo.getMethods()) {
      if (isOwnMember(method)) {
        methods.add(method);
      }
    }
  }

  /**
   * For an entity type, leaves out the members only the platform's bean implementation classes declare: members
   * declared by the entity classes, by the interfaces they implement, or by Object are the entity's.
   */
  private boolean isOwnMember(Object member) {
    if (!(_ownersType instanceof IEntityType)) {
      return true;
    }
    Method method = member instanceof JavaPropertyInfo
        ? ((JavaMethodInfo) ((JavaPropertyInfo) member).getReadMethodInfo()).getRawMethod()
        : member instanceof JavaMethodInfo ? ((JavaMethodInfo) member).getRawMethod() : null;
    if (method == null) {
      return true;
    }
    Class<?> declaringClass = method.getDeclaringClass();
    return declaringClass.isInterface() || declaringClass == Object.class
        || "entity".equals(declaringClass.getPackageName()) || isDeclaredByInterface(_backingClass, method);
  }

  private static boolean isDeclaredByInterface(Class<?> javaClass, Method method) {
    for (Class<?> type = javaClass; type != null; type = type.getSuperclass()) {
      for (Class<?> iface : type.getInterfaces()) {
        try {
          iface.getMethod(method.getName(), method.getParameterTypes());
          return true;
        } catch (NoSuchMethodException e) {
          // not declared by this interface
        }
      }
    }
    return false;
  }
}
