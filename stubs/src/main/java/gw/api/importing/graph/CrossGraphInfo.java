// Stand-in for the host platform, not module code: what an import graph refers to outside itself.
package gw.api.importing.graph;

import java.util.Collection;

/**
 * The elements of a graph that only refer to beans outside it (reference elements).
 */
public interface CrossGraphInfo {

  /**
   * The ids of the reference elements of the graph.
   */
  Collection<String> getReferenceElementIds();
}
