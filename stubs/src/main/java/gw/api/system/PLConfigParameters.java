// Stand-in for the host platform, not module code: the platform's own configuration parameters.
package gw.api.system;

import gw.util.CiHashMap;

import java.util.Map;

/**
 * The platform configuration parameters the module reads.
 */
public class PLConfigParameters {
  private static final Map<String, ParameterKey> ALLKEYS = new CiHashMap<String, ParameterKey>();

  private PLConfigParameters() {
  }

  public static Map<String, ParameterKey> getAllKeys() {
    return ALLKEYS;
  }

  /**
   * Prefix of the public IDs given to new beans.
   */
  public static final StringParameterKey PublicIDPrefix = new StringParameterKey(ALLKEYS, "PublicIDPrefix", true, "app");
}
