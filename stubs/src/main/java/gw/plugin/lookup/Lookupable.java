// Stand-in for the host platform, not module code: the plugin interface of lookup tables.
package gw.plugin.lookup;

import com.elnovio.pl.system.integration.plugins.internal.InternalPlugin;

import java.util.List;

/**
 * A plugin that offers lookup tables: each takes input columns and answers one output column.
 */
public interface Lookupable extends InternalPlugin {
  List<LookupMetadata> listRegisteredLookups();

  /**
   * Looks up the table with the given inputs; returns the output column with its value, or null.
   */
  LookupColumn execute(String tableID, List<LookupColumn> parameters, LookupMetaColumn valueDefinition);
}
