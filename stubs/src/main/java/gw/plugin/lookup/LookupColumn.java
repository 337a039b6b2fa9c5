// Stand-in for the host platform, not module code: a lookup table column with its value.
package gw.plugin.lookup;

import gw.lang.reflect.IType;

/**
 * A column of a lookup table together with a value: an input given to, or the output answered by, a lookup.
 */
public class LookupColumn extends LookupMetaColumn {
  private final Object _value;

  public LookupColumn(String id, String name, IType dataType, Object value) {
    super(id, name, dataType);
    _value = value;
  }

  public Object getValue() {
    return _value;
  }
}
