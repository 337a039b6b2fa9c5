// Stand-in for the host platform, not module code: a lazily found type of a Java class.
package gw.lang.reflect;

/**
 * The type of a Java class, found on first use.
 */
public class ClassLazyTypeResolver extends LazyTypeResolver {
  public static final ClassLazyTypeResolver Object = new ClassLazyTypeResolver(java.lang.Object.class);

  public ClassLazyTypeResolver(Class<?> javaClass) {
    super(() -> TypeSystem.get(javaClass));
  }
}
