// Stand-in for the host platform, not module code: a property of a type.
package gw.lang.reflect;

/**
 * A property of a type, e.g. the {@code Name} of {@code getName()}.
 */
public interface IPropertyInfo extends IAttributedFeatureInfo {

  /** The type of the property's values. */
  IType getFeatureType();

  boolean isReadable();

  boolean isWritable();

  IPropertyAccessor getAccessor();
}
