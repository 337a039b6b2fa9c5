// Stand-in for the host platform, not module code: a method of a type.
package gw.lang.reflect;

/**
 * A method of a type.
 */
public interface IMethodInfo extends IAttributedFeatureInfo {

  IParameterInfo[] getParameters();

  IType getReturnType();

  /** The description of the returned value, or null. */
  String getReturnDescription();

  IMethodCallHandler getCallHandler();
}
