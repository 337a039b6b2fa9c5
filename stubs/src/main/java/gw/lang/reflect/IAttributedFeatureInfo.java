// Stand-in for the host platform, not module code: a feature with visibility and static-ness.
package gw.lang.reflect;

/**
 * A feature with modifiers.
 */
public interface IAttributedFeatureInfo extends IAnnotatedFeatureInfo {

  boolean isStatic();

  boolean isPublic();
}
