// Stand-in for the host platform, not module code: a member or parameter of a type.
package gw.lang.reflect;

/**
 * A feature of a type: a property, a method, a parameter.
 */
public interface IFeatureInfo {

  String getName();

  String getDisplayName();

  /** The description of the feature, or null. */
  String getDescription();

  /** The type that declares the feature. */
  IType getOwnersType();
}
