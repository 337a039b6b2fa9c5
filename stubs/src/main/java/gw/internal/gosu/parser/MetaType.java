// Stand-in for the host platform, not module code: the type of a type literal.
package gw.internal.gosu.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.lang.reflect.AbstractType;
import gw.lang.reflect.IMetaType;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.lang.reflect.ITypeInfo;
import gw.lang.reflect.TypeSystem;

/**
 * The type of a type literal such as {@code typekey.State} or {@code java.util.Date}: its type info holds the
 * static members; for a typelist, a {@code TC_<CODE>} constant per key and {@code get(String code)}.
 */
public class MetaType extends AbstractType implements IMetaType {
  private static final Map<IType, MetaType> _literalTypes = new ConcurrentHashMap<>();

  private final IType _type;
  private volatile ITypeInfo _typeInfo;

  private MetaType(IType type) {
    _type = type;
  }

  /** The one literal meta type of a type. */
  public static MetaType getLiteral(IType type) {
    return _literalTypes.computeIfAbsent(type, MetaType::new);
  }

  @Override
  public IType getType() {
    return _type;
  }

  @Override
  public boolean isLiteral() {
    return true;
  }

  @Override
  public String getName() {
    return "Type<" + _type.getName() + ">";
  }

  @Override
  public String getRelativeName() {
    return "Type<" + _type.getRelativeName() + ">";
  }

  /** The static members; for a typelist made anew on each call, so keys a host adds later are listed. */
  @Override
  public ITypeInfo getTypeInfo() {
    if (_typeInfo == null || _type instanceof ITypeList) {
      _typeInfo = new TypeInfoBase() {
        @Override
        protected void build(List<IPropertyInfo> properties, List<IMethodInfo> methods) {
          if (_type instanceof ITypeList) {
            addTypeListMembers((ITypeList) _type, properties, methods);
          } else {
            Class<?> javaClass = _type.getBackingClass();
            if (javaClass != null && !_type.isPrimitive() && !_type.isArray()) {
              JavaTypeInfo javaTypeInfo = new JavaTypeInfo(JavaType.get(javaClass), javaClass, Collections.emptyMap());
              for (IPropertyInfo property : javaTypeInfo.getProperties()) {
                if (property.isStatic()) {
                  properties.add(property);
                }
              }
              for (IMethodInfo method : javaTypeInfo.getMethods()) {
                if (method.isStatic()) {
                  methods.add(method);
                }
              }
            }
          }
        }
      };
    }
    return _typeInfo;
  }

  private void addTypeListMembers(ITypeList typeList, List<IPropertyInfo> properties, List<IMethodInfo> methods) {
    for (Object key : typeList.getTypeKeys(true)) {
      TypeKey typeKey = (TypeKey) key;
      properties.add(new EnhancementPropertyInfo(this, "TC_" + typeKey.getCode().toUpperCase(), true, typeList,
          context -> typeKey));
    }
    methods.add(new EnhancementMethodInfo(this, "get", new IType[] {TypeSystem.get(String.class)}, typeList, null,
        (context, arguments) -> typeList.getTypeKey((String) arguments[0])));
  }
}
