/*
 * Answers visibility questions by asking the plugin-backed override handler first and falling back
 * to the default handler only when the override returns null (no opinion). Property and method
 * checks pass a non-null override verdict through unchanged. Method descriptions come from the
 * override only when it explicitly reveals the method.
 */
package com.elnovio.bizrules.compiler.typesystem;

import com.google.common.annotations.VisibleForTesting;

import gw.bizrules.IBizRulesPlugin;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;
import gw.plugin.Plugins;

public class CombinedFeatureVisibilityHandler implements FeatureVisibilityHandler {

  private final FeatureVisibilityHandler _default;
  private final FeatureVisibilityHandler _override;

  public CombinedFeatureVisibilityHandler() {
    this(new PLFeatureVisibilityHandler(), new PluginFeatureVisibilityHandler((IBizRulesPlugin)Plugins.get(IBizRulesPlugin.class)));
  }

  @VisibleForTesting
  public CombinedFeatureVisibilityHandler(FeatureVisibilityHandler aDefault, FeatureVisibilityHandler override) {
    _default = aDefault;
    _override = override;
  }

  @Override
  public Boolean isPropertyHidden(IType type, IPropertyInfo propertyInfo) {
    Boolean override = _override.isPropertyHidden(type, propertyInfo);
    if (override != null) {
      return override;
    }
    return _default.isPropertyHidden(type, propertyInfo);
  }

  @Override
  public Boolean isMethodHidden(IType type, IMethodInfo methodInfo) {
    Boolean override = _override.isMethodHidden(type, methodInfo);
    if (override != null) {
      return override;
    }
    return _default.isMethodHidden(type, methodInfo);
  }

  @Override
  public String getMethodDescription(IType type, IMethodInfo methodInfo) {
    // Only an explicit false takes the override's description. True or null falls through to the
    // default handler, so a blacklisted method gets the default's description.
    Boolean override = _override.isMethodHidden(type, methodInfo);
    if (Boolean.FALSE.equals(override)) {
      return _override.getMethodDescription(type, methodInfo);
    }
    return _default.getMethodDescription(type, methodInfo);
  }
}
