// Stand-in for the host platform, not module code: a public field of a Java class as a property.
package gw.internal.gosu.parser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.lang.reflect.TypeVariable;

import gw.lang.reflect.IPropertyAccessor;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * A public field of a Java class, e.g. a static constant.
 */
public class JavaFieldPropertyInfo extends FeatureInfoBase implements IPropertyInfo {
  private final Field _field;
  private final IType _type;

  public JavaFieldPropertyInfo(IType ownersType, Field field, Map<TypeVariable<?>, IType> substitutions) {
    super(ownersType, field.getName(), Modifier.isStatic(field.getModifiers()), field.isAnnotationPresent(Deprecated.class));
    _field = field;
    _type = JavaTypeConverter.toType(field.getGenericType(), substitutions);
  }

  @Override
  public IType getFeatureType() {
    return _type;
  }

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return !Modifier.isFinal(_field.getModifiers());
  }

  @Override
  public IPropertyAccessor getAccessor() {
    return new IPropertyAccessor() {
      @Override
      public Object getValue(Object context) {
        try {
          return _field.get(context);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override
      public void setValue(Object context, Object value) {
        try {
          _field.set(context, Coercions.coerce(value, _field.getType()));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    };
  }
}
