// Stand-in for the host platform, not module code: reads and writes a property of a value.
package gw.lang.reflect;

/**
 * Reads and writes one property; the context is the owning value, or null for a static property.
 */
public interface IPropertyAccessor {

  Object getValue(Object context);

  void setValue(Object context, Object value);
}
