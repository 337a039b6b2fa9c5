/*
 * The statuses a rule entry can have in an import task: eleven keys at priorities 10 to 110, and
 * one filter. The descriptions split them into entries still open and five final statuses, which
 * TF_FINALSTATUS groups together. Code can then test for "no further user input" with one filter
 * instead of listing the codes. Lookups and listings go to the typelist registry for this class.
 */
package typekey;

import com.elnovio.commons.typelist.TypeFilter;
import com.elnovio.commons.typelist.TypeKeyBase;
import com.elnovio.commons.typelist.TypeListImpl;

import java.util.List;

/**
 * The status of a rule in an import task.
 */
public class RuleImportStatus extends TypeKeyBase {

  /**
   * The first four keys classify the entry on arrival: new, follows the existing version, only
   * deployments new, or diverging versions.
   */
  public static final RuleImportStatus TC_NEW =
      new RuleImportStatus("new", "New rule", "The rule does not exist here yet", 10);
  public static final RuleImportStatus TC_NOCONFLICT =
      new RuleImportStatus("noConflict", "No conflict", "The imported version follows the existing one", 20);
  public static final RuleImportStatus TC_DEPLOYED =
      new RuleImportStatus("deployed", "Deployed", "The version exists here; only its deployments are new", 30);
  /**
   * The two keys after this one are what a conflict moves to once a side or an edited draft has
   * been chosen.
   */
  public static final RuleImportStatus TC_CONFLICT =
      new RuleImportStatus("conflict", "Conflict", "The imported and existing versions diverge", 40);
  public static final RuleImportStatus TC_RESOLVEDCONFLICT =
      new RuleImportStatus("resolvedConflict", "Resolved conflict", "A side has been chosen for the conflict", 50);
  public static final RuleImportStatus TC_EDITEDRESOLVEDCONFLICT =
      new RuleImportStatus("editedResolvedConflict", "Edited resolved conflict", "Resolved by an edited draft", 60);
  /**
   * This key and every key below it belong to TF_FINALSTATUS, though the filter lists TC_IMPORTED
   * after TC_DISCARDED.
   */
  public static final RuleImportStatus TC_NOACTION =
      new RuleImportStatus("noAction", "No action", "There is nothing to import", 70);
  public static final RuleImportStatus TC_EXISTINGCONFLICT =
      new RuleImportStatus("existingConflict", "Existing kept", "Closed keeping the existing version", 80);
  public static final RuleImportStatus TC_IMPORTEDEDITEDCONFLICT =
      new RuleImportStatus("importedEditedConflict", "Imported edited conflict", "The edited draft was imported", 90);
  public static final RuleImportStatus TC_IMPORTED =
      new RuleImportStatus("imported", "Imported", "The import of the rule is complete", 100);
  /**
   * The filter below must stay after every key it lists. Static fields are set in textual order,
   * so a key declared later would still be null when the filter is built.
   */
  public static final RuleImportStatus TC_DISCARDED =
      new RuleImportStatus("discarded", "Discarded", "The import of the rule was discarded", 110);

  /** The final statuses: an entry with one of them needs nothing more from the user. */
  public static final TypeFilter<RuleImportStatus> TF_FINALSTATUS = new TypeFilter<>("FinalStatus",
      TC_NOACTION, TC_EXISTINGCONFLICT, TC_IMPORTEDEDITEDCONFLICT, TC_DISCARDED, TC_IMPORTED);

  /**
   * The constructor is protected, so a subclass may add keys; the last argument is false for each
   * key declared here.
   */
  protected RuleImportStatus(String code, String displayName, String description, int priority) {
    super(code, displayName, description, priority, false);
  }

  /** The key with that code, or null. */
  public static RuleImportStatus get(String code) {
    // Per the documented contract, a code without a key gives null, so check the result before
    // use.
    return TypeListImpl.of(RuleImportStatus.class).getTypeKey(code);
  }

  /** The keys in order, retired ones only if asked. */
  public static List<RuleImportStatus> getTypeKeys(boolean includeRetired) {
    // Listing order follows priority, not the order used in TF_FINALSTATUS.
    return TypeListImpl.of(RuleImportStatus.class).getTypeKeys(includeRetired);
  }

  /** Every key, retired ones included. */
  public static List<RuleImportStatus> getAllTypeKeys() {
    // Passes true, the same as getTypeKeys(true).
    return getTypeKeys(true);
  }
}
