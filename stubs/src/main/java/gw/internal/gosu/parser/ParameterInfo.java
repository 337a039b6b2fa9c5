// Stand-in for the host platform, not module code: a method parameter.
package gw.internal.gosu.parser;

import gw.lang.reflect.IParameterInfo;
import gw.lang.reflect.IType;

/**
 * A parameter of a method.
 */
public class ParameterInfo implements IParameterInfo {
  private final IType _ownersType;
  private final String _name;
  private final IType _type;

  public ParameterInfo(IType ownersType, String name, IType type) {
    _ownersType = ownersType;
    _name = name;
    _type = type;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDisplayName() {
    return _name;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public IType getOwnersType() {
    return _ownersType;
  }

  @Override
  public IType getFeatureType() {
    return _type;
  }
}
