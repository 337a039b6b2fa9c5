package com.elnovio.bizrules.management;

/**
 * This class contains all settings used internally by the bizrule management module
 */
public class BizRuleManagementInternalSettings {
  // these shall not be instantiated, hence private constructor here
  private BizRuleManagementInternalSettings() {}

  /**
   * The value is read from a JVM system property on every call. It falls back to 1000 when the
   * property is unset or not an integer.
   */
  public static int getWipNumberCacheSize() {
    return Integer.getInteger("com.elnovio.bizrules.WipNumberCacheSize", 1000);
  }

  /**
   * The minutes are parsed as an int and widened to long, with a default of 10.
   */
  public static long getWipNumberCacheExpirationInMinutes() {
    return Integer.getInteger("com.elnovio.bizrules.WipNumberCacheExpirationInMinutes", 10);
  }

  public static int getRuleHeadCacheSize() {
    return Integer.getInteger("com.elnovio.bizrules.RuleHeadCacheSize", 1000);
  }

  public static long getRuleHeadCacheExpirationInMinutes() {
    return Integer.getInteger("com.elnovio.bizrules.RuleHeadCacheExpirationInMinutes", 10);
  }

  public static long getDeploymentIdVisibilityCacheExpirationInMinutes() {
    return Integer.getInteger("com.elnovio.bizrules.DeploymentIdVisibilityCacheExpirationInMinutes", 10);
  }
}
