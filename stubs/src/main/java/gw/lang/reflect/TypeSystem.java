// Stand-in for the host platform, not module code: the entry point of the type system.
package gw.lang.reflect;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import gw.internal.gosu.parser.JavaType;
import gw.internal.gosu.parser.PlatformTypeLoader;
import gw.internal.gosu.parser.TypeNameParser;

/**
 * Finds types: from Java classes (by reflection), and from the registered {@link ITypeLoader}s (entity types and
 * typelists). Every type is canonical: the same class or name always gives the same instance.
 */
public class TypeSystem {
  private static final List<ITypeLoader> _typeLoaders = new CopyOnWriteArrayList<>();
  private static final Map<Class<?>, IType> _typesByClass = new ConcurrentHashMap<>();
  private static final List<WeakReference<ITypeLoaderListener>> _listeners = new CopyOnWriteArrayList<>();

  static {
    _typeLoaders.add(new PlatformTypeLoader());
  }

  private TypeSystem() {
  }

  /** Registers a loader of non-Java types; loaders registered later are asked first. */
  public static void pushTypeLoader(ITypeLoader typeLoader) {
    _typeLoaders.add(0, typeLoader);
    _typesByClass.clear();
  }

  /** The type of the values of that class. */
  public static IType get(Class<?> javaClass) {
    if (javaClass == null) {
      return null;
    }
    IType type = _typesByClass.get(javaClass);
    if (type == null) {
      if (javaClass.isArray()) {
        type = get(javaClass.getComponentType()).getArrayType();
      } else {
        for (ITypeLoader typeLoader : _typeLoaders) {
          type = typeLoader.getTypeForClass(javaClass);
          if (type != null) {
            break;
          }
        }
        if (type == null) {
          type = JavaType.get(javaClass);
        }
      }
      IType existing = _typesByClass.putIfAbsent(javaClass, type);
      if (existing != null) {
        type = existing;
      }
    }
    return type;
  }

  /** The type of that full name; throws {@link IllegalArgumentException} if there is none. */
  public static IType getByFullName(String fullName) {
    IType type = getByFullNameIfValid(fullName);
    if (type == null) {
      throw new IllegalArgumentException("Type not found: " + fullName);
    }
    return type;
  }

  /** The type of that full name, or null if there is none. */
  public static IType getByFullNameIfValid(String fullName) {
    if (fullName == null) {
      return null;
    }
    return TypeNameParser.parse(fullName.trim());
  }

  /** Used by the type name parser: a type by plain name (no arrays, no type arguments), or null. */
  public static IType getByPlainName(String name) {
    for (ITypeLoader typeLoader : _typeLoaders) {
      IType type = typeLoader.getType(name);
      if (type != null) {
        return type;
      }
    }
    Class<?> javaClass = JavaType.findClass(name);
    return javaClass == null ? null : get(javaClass);
  }

  /** The type of that name, e.g. {@code typekey.State}; throws {@link IllegalArgumentException} if there is none. */
  public static IType parseType(String typeName) {
    return getByFullName(typeName);
  }

  /** The type written as a type literal; throws {@link IllegalArgumentException} if there is none. */
  public static IType parseTypeLiteral(String typeName) {
    return getByFullName(typeName);
  }

  /** The runtime type of a value, or null for null. */
  public static IType getFromObject(Object value) {
    if (value == null) {
      return null;
    }
    return get(value.getClass());
  }

  /** The runtime type of a value, or null for null. */
  public static IType getTypeFromObject(Object value) {
    return getFromObject(value);
  }

  /** The boxed type of a primitive type; other types unchanged. */
  public static IType getBoxType(IType type) {
    if (type != null && type.isPrimitive() && type.getBackingClass() != null) {
      return get(gw.internal.gosu.parser.Primitives.box(type.getBackingClass()));
    }
    return type;
  }

  /** Whether values of the type are numbers: the numeric primitives and the subtypes of {@link Number}. */
  public static boolean isNumericType(IType type) {
    if (type == null) {
      return false;
    }
    Class<?> javaClass = type.getBackingClass();
    if (javaClass == null) {
      return false;
    }
    if (type.isPrimitive()) {
      return javaClass != boolean.class && javaClass != char.class && javaClass != void.class;
    }
    return !type.isArray() && Number.class.isAssignableFrom(javaClass)
        || javaClass == BigDecimal.class || javaClass == BigInteger.class;
  }

  /** Registers a refresh listener, held only weakly. */
  public static void addTypeLoaderListenerAsWeakRef(ITypeLoaderListener listener) {
    _listeners.add(new WeakReference<>(listener));
  }

  public static void removeTypeLoaderListener(ITypeLoaderListener listener) {
    _listeners.removeIf(reference -> reference.get() == null || reference.get() == listener);
  }
}
