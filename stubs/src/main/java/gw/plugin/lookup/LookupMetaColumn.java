// Stand-in for the host platform, not module code: the declaration of a lookup table column.
package gw.plugin.lookup;

import gw.lang.reflect.IType;

/**
 * The declaration of an input or output column of a lookup table.
 */
public class LookupMetaColumn {
  private final String _id;
  private final String _name;
  private final IType _dataType;

  public LookupMetaColumn(String id, String name, IType dataType) {
    _id = id;
    _name = name;
    _dataType = dataType;
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public IType getDataType() {
    return _dataType;
  }
}
