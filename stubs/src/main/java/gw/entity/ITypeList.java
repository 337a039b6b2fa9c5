// Stand-in for the host platform, not module code: the type of a typelist.
package gw.entity;

import gw.lang.reflect.IType;

import java.util.List;

/**
 * A typelist: its keys, looked up by code.
 */
public interface ITypeList<T extends TypeKey> extends IType {

  /** The full name, e.g. "typekey.RuleStatus". */
  String getName();

  /** The name without package, e.g. "RuleStatus". */
  String getRelativeName();

  /** The key with that code, or null. */
  T getTypeKey(String code);

  /** The keys in order (priority, then declaration), retired ones only if asked. */
  List<T> getTypeKeys(boolean includeRetired);

  /** The Java class of the typelist. */
  Class<T> getBackingClass();
}
