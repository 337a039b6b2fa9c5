// Stand-in for the host platform, not module code: a property of a Java class made from its getter.
package gw.internal.gosu.parser;

import java.lang.reflect.Method;

import gw.lang.reflect.IMethodBackedPropertyInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyAccessor;
import gw.lang.reflect.IType;

/**
 * A property of a Java class: {@code getX()} or {@code isX()}, with {@code setX(..)} if present.
 */
public class JavaPropertyInfo extends FeatureInfoBase implements IMethodBackedPropertyInfo {
  private final JavaMethodInfo _getter;
  private final JavaMethodInfo _setter;

  public JavaPropertyInfo(IType ownersType, String name, JavaMethodInfo getter, JavaMethodInfo setter) {
    super(ownersType, name, getter.isStatic(), getter.isDeprecated());
    _getter = getter;
    _setter = setter;
  }

  @Override
  public IType getFeatureType() {
    return _getter.getReturnType();
  }

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return _setter != null;
  }

  @Override
  public IMethodInfo getReadMethodInfo() {
    return _getter;
  }

  @Override
  public IPropertyAccessor getAccessor() {
    Method getter = _getter.getRawMethod();
    return new IPropertyAccessor() {
      @Override
      public Object getValue(Object context) {
        return JavaMethodInfo.invoke(getter, context, new Object[0]);
      }

      @Override
      public void setValue(Object context, Object value) {
        JavaMethodInfo.invoke(_setter.getRawMethod(), context, new Object[] {value});
      }
    };
  }
}
