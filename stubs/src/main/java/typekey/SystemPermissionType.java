// Stand-in for the host platform, not module code: the platform typelist SystemPermissionType.
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The system permissions a user's roles can grant.
 */
public class SystemPermissionType extends TypeKeyBase {

  public static final SystemPermissionType TC_RULEVIEW =
      new SystemPermissionType("ruleview", "View business rules");
  public static final SystemPermissionType TC_RULEEDIT =
      new SystemPermissionType("ruleedit", "Edit business rules");
  public static final SystemPermissionType TC_RULEDEPLOY =
      new SystemPermissionType("ruledeploy", "Deploy business rules");
  public static final SystemPermissionType TC_RULEAPPROVE =
      new SystemPermissionType("ruleapprove", "Approve business rules");
  public static final SystemPermissionType TC_RULEIMPORT =
      new SystemPermissionType("ruleimport", "Import business rules");

  protected SystemPermissionType(String code, String displayName) {
    super(code, displayName);
  }

  /** The key with that code, or null. */
  public static SystemPermissionType get(String code) {
    return TypeListImpl.of(SystemPermissionType.class).getTypeKey(code);
  }

  /** The keys in order. */
  public static List<SystemPermissionType> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(SystemPermissionType.class).getTypeKeys(includeRetired);
  }
}
