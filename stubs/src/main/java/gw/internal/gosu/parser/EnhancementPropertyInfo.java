// Stand-in for the host platform, not module code: a read-only property the type system adds to a type.
package gw.internal.gosu.parser;

import java.util.function.Function;

import gw.lang.reflect.IPropertyAccessor;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * A read-only property added to a type by the type system (e.g. {@code Count} of iterables), or a constant of a
 * type literal (e.g. the {@code TC_} keys of a typelist).
 */
public class EnhancementPropertyInfo extends FeatureInfoBase implements IPropertyInfo {
  private final IType _type;
  private final Function<Object, Object> _reader;

  public EnhancementPropertyInfo(IType ownersType, String name, boolean isStatic, IType type, Function<Object, Object> reader) {
    super(ownersType, name, isStatic, false);
    _type = type;
    _reader = reader;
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
    return false;
  }

  @Override
  public IPropertyAccessor getAccessor() {
    return new IPropertyAccessor() {
      @Override
      public Object getValue(Object context) {
        return _reader.apply(context);
      }

      @Override
      public void setValue(Object context, Object value) {
        throw new UnsupportedOperationException(getName() + " is read-only");
      }
    };
  }
}
