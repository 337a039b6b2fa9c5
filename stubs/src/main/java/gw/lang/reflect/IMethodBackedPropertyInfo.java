// Stand-in for the host platform, not module code: a property read and written through methods.
package gw.lang.reflect;

/**
 * A property implemented by a getter and an optional setter.
 */
public interface IMethodBackedPropertyInfo extends IPropertyInfo {

  IMethodInfo getReadMethodInfo();
}
