/*
 * Declares the module's configuration parameters as static keys, each constructed with the shared
 * ALLKEYS map, which getAllKeys then exposes for lookup by name. The class holds only static
 * members and cannot be instantiated.
 */
package gw.bizrules.system;

import gw.api.system.BooleanParameterKey;
import gw.api.system.IntegerParameterKey;
import gw.api.system.ParameterKey;
import gw.api.system.StringParameterKey;
import gw.util.CiHashMap;

import java.util.Map;

/**
 * The Configuration parameter definitions for the Rules Engine module.
*/
public class BizRulesConfigParameters {
  /**
   * Must stay declared above the key fields, because static initializers run in textual order, so
   * a key created before this line would be handed a null map.
   */
  private static final Map<String, ParameterKey> ALLKEYS = new CiHashMap<String, ParameterKey>();

  private BizRulesConfigParameters() {
    //do not instantiate
  }

  /**
   * Returns the shared map itself rather than a copy.
   */
  public static Map<String, ParameterKey> getAllKeys() {
    return ALLKEYS;
  }

  public static final BooleanParameterKey BizRulesEnabled = new BooleanParameterKey(ALLKEYS, "BizRulesEnabled", false, true);
  public static final StringParameterKey OnlineJavadocPrefix = new StringParameterKey(ALLKEYS, "OnlineJavadocPrefix", false, "https://docs.oracle.com/en/java/javase/11/docs/api/", null, false);
  public static final BooleanParameterKey BizRulesDeploymentEnabled = new BooleanParameterKey(ALLKEYS, "BizRulesDeploymentEnabled", false, false);
  /**
   * Chains nullOK because this key's default is null, unlike the other string key, whose default
   * is non-null.
   */
  public static final StringParameterKey BizRulesDeploymentId = new StringParameterKey(ALLKEYS, "BizRulesDeploymentId", false, null, null, false).nullOK();
  public static final IntegerParameterKey BizRulesLeafSearchNumOfHops = new IntegerParameterKey(ALLKEYS, "BizRulesLeafSearchNumOfHops", false, 3);
  public static final BooleanParameterKey BizRulesImportBootstrapRules = new BooleanParameterKey(ALLKEYS, "BizRulesImportBootstrapRules", false, false);

  public static final IntegerParameterKey BizRulesCacheStaleTimeMinutes = new IntegerParameterKey(ALLKEYS, "BizRulesCacheStaleTimeMinutes", true, 60, 1, 120).withDynamic();
  public static final BooleanParameterKey PreloadBizRulesBeansCacheEnabled = new BooleanParameterKey(ALLKEYS, "PreloadBizRulesBeansCacheEnabled", false, true);
  public static final BooleanParameterKey BulkLoadRuleHeadByIdCacheEnabled = new BooleanParameterKey(ALLKEYS, "BulkLoadRuleHeadByIdCacheEnabled", false, true);
}
