// Stand-in for the host platform, not module code: the platform typelist WorkItemStatusType.
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The states of a work item.
 */
public class WorkItemStatusType extends TypeKeyBase {

  public static final WorkItemStatusType TC_AVAILABLE = new WorkItemStatusType("available", "Available");
  public static final WorkItemStatusType TC_CHECKEDOUT = new WorkItemStatusType("checkedout", "Checked out");
  public static final WorkItemStatusType TC_FAILED = new WorkItemStatusType("failed", "Failed");

  protected WorkItemStatusType(String code, String displayName) {
    super(code, displayName);
  }

  /** The key with that code, or null. */
  public static WorkItemStatusType get(String code) {
    return TypeListImpl.of(WorkItemStatusType.class).getTypeKey(code);
  }

  /** The keys in order. */
  public static List<WorkItemStatusType> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(WorkItemStatusType.class).getTypeKeys(includeRetired);
  }
}
