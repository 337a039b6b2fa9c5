// Stand-in for the host platform, not module code: a feature that may carry a deprecation.
package gw.lang.reflect;

/**
 * A feature that can be deprecated.
 */
public interface IAnnotatedFeatureInfo extends IFeatureInfo {

  boolean isDeprecated();

  /** The reason given for the deprecation, or null. */
  String getDeprecatedReason();
}
