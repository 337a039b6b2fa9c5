// Stand-in for the host platform, not module code: a key of a typelist.
package gw.entity;

/**
 * A typelist key; one canonical instance per code, ordered by priority then code.
 */
public interface TypeKey extends Comparable<TypeKey> {

  /** The code, e.g. "draft". */
  String getCode();

  /** The display name. */
  String getDisplayName();

  /** The description. */
  String getDescription();

  /** The typelist's relative name, e.g. "RuleStatus". */
  String getListName();

  /** The typelist the key belongs to. */
  ITypeList<? extends TypeKey> getIntrinsicType();

  /** The sort priority, -1 when none. */
  int getPriority();

  /** Whether the key is retired. */
  boolean isRetired();
}
