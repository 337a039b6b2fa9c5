// Stand-in for the host platform, not module code: a parameter of a method.
package gw.lang.reflect;

/**
 * A parameter of a method.
 */
public interface IParameterInfo extends IFeatureInfo {

  /** The type of the parameter. */
  IType getFeatureType();
}
