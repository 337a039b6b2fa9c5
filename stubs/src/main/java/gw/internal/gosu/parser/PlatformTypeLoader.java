// Stand-in for the host platform, not module code: makes the entity types and typelists known to the type system.
package gw.internal.gosu.parser;

import com.elnovio.commons.entity.type2.EntityTypeImpl;
import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeLoader;

/**
 * Gives the type system the entity types ({@code entity.X}, the classes of package {@code entity}) and typelists
 * ({@code typekey.X}, the typekey classes) of the platform.
 */
public class PlatformTypeLoader implements ITypeLoader {

  @Override
  public IType getType(String fullName) {
    if (!fullName.startsWith("entity.") && !fullName.startsWith("typekey.")) {
      return null;
    }
    Class<?> javaClass = JavaType.findClass(fullName);
    return javaClass == null ? null : getTypeForClass(javaClass);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public IType getTypeForClass(Class<?> javaClass) {
    if (TypeKeyBase.class.isAssignableFrom(javaClass)) {
      return TypeListImpl.of((Class) javaClass);
    }
    return "entity".equals(javaClass.getPackageName()) ? EntityTypeImpl.of(javaClass) : null;
  }
}
