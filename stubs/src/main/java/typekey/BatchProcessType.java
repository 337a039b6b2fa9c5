// Stand-in for the host platform, not module code: the platform typelist BatchProcessType.
package typekey;

import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The kinds of batch process and work queue.
 */
public class BatchProcessType extends TypeKeyBase {

  public static final BatchProcessType TC_BIZRULESEXPORTIMPORT =
      new BatchProcessType("BizRulesExportImport", "Business rules export and import");
  public static final BatchProcessType TC_BIZRULESVALIDATOR =
      new BatchProcessType("BizRulesValidator", "Business rules validator");

  protected BatchProcessType(String code, String displayName) {
    super(code, displayName);
  }

  /** The key with that code, or null. */
  public static BatchProcessType get(String code) {
    return TypeListImpl.of(BatchProcessType.class).getTypeKey(code);
  }

  /** The keys in order. */
  public static List<BatchProcessType> getTypeKeys(boolean includeRetired) {
    return TypeListImpl.of(BatchProcessType.class).getTypeKeys(includeRetired);
  }
}
