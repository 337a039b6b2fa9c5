// Stand-in for the host platform, not module code: the declaration of a lookup table.
package gw.plugin.lookup;

import java.util.List;

/**
 * The declaration of a lookup table: its id, name, description, input columns and output column.
 */
public class LookupMetadata {
  private final String _tableID;
  private final String _tableName;
  private final String _description;
  private final List<LookupMetaColumn> _inputs;
  private final LookupMetaColumn _output;

  public LookupMetadata(String tableID, String tableName, String description, List<LookupMetaColumn> inputs, LookupMetaColumn output) {
    _tableID = tableID;
    _tableName = tableName;
    _description = description;
    _inputs = List.copyOf(inputs);
    _output = output;
  }

  public String getTableID() {
    return _tableID;
  }

  public String getTableName() {
    return _tableName;
  }

  public String getDescription() {
    return _description;
  }

  public List<LookupMetaColumn> getInputs() {
    return _inputs;
  }

  public LookupMetaColumn getOutput() {
    return _output;
  }
}
