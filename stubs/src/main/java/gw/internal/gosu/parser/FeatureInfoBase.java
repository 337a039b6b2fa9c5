// Stand-in for the host platform, not module code: the common part of the property and method infos.
package gw.internal.gosu.parser;

import gw.lang.reflect.IAttributedFeatureInfo;
import gw.lang.reflect.IType;

/**
 * Name, owner, modifiers and deprecation of a property or method.
 */
public abstract class FeatureInfoBase implements IAttributedFeatureInfo {
  private final IType _ownersType;
  private final String _name;
  private final boolean _static;
  private final boolean _deprecated;

  protected FeatureInfoBase(IType ownersType, String name, boolean isStatic, boolean deprecated) {
    _ownersType = ownersType;
    _name = name;
    _static = isStatic;
    _deprecated = deprecated;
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
  public boolean isStatic() {
    return _static;
  }

  @Override
  public boolean isPublic() {
    return true;
  }

  @Override
  public boolean isDeprecated() {
    return _deprecated;
  }

  @Override
  public String getDeprecatedReason() {
    return null;
  }

  @Override
  public String toString() {
    return _name;
  }
}
