// Stand-in for the host platform, not module code: reflective construction and property reads.
package gw.lang.reflect;

import java.lang.reflect.Constructor;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.JavaType;
import gw.internal.gosu.parser.MetaType;

/**
 * Constructs objects and reads properties by name.
 */
public class ReflectUtil {

  private ReflectUtil() {
  }

  /** A new instance of the named class, made with the constructor that takes the arguments. */
  public static Object construct(String className, Object... arguments) {
    Class<?> javaClass = JavaType.findClass(className);
    if (javaClass == null) {
      throw new IllegalArgumentException("Class not found: " + className);
    }
    for (Constructor<?> constructor : javaClass.getDeclaredConstructors()) {
      if (constructor.getParameterCount() == arguments.length) {
        try {
          constructor.setAccessible(true);
          return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
          throw Coercions.unchecked(e.getCause() == null ? e : e.getCause());
        } catch (IllegalArgumentException e) {
          // another constructor of the same arity may fit
        }
      }
    }
    throw new IllegalArgumentException("No constructor of " + className + " takes " + arguments.length + " arguments");
  }

  /** The value of the named property of the object; for a type, its static property of that name. */
  public static Object getProperty(Object context, String propertyName) {
    if (context instanceof IType) {
      IPropertyInfo property = MetaType.getLiteral((IType) context).getTypeInfo().getProperty(propertyName);
      if (property == null) {
        throw new IllegalArgumentException("No static property " + propertyName + " on " + context);
      }
      return property.getAccessor().getValue(null);
    }
    IType type = TypeSystem.getFromObject(context);
    IPropertyInfo property = type.getTypeInfo() == null ? null : type.getTypeInfo().getProperty(propertyName);
    if (property == null) {
      property = JavaType.get(context.getClass()).getTypeInfo().getProperty(propertyName);
    }
    if (property == null) {
      throw new IllegalArgumentException("No property " + propertyName + " on " + type);
    }
    return property.getAccessor().getValue(context);
  }
}
