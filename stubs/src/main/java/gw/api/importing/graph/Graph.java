// Stand-in for the host platform, not module code: a graph of exported beans read back for import.
package gw.api.importing.graph;

import java.util.Collection;

/**
 * The beans of an export document, read back for import: elements by element id, and the
 * versions of the system that wrote it.
 */
public interface Graph {

  String getDisplayName();

  Collection<String> getElementIds();

  /**
   * The element with the given id.
   *
   * @throws java.util.NoSuchElementException when there is no such element.
   */
  Element getElement(String id);

  CrossGraphInfo getCrossGraphInfo();

  int getApplicationMajorVersion();

  int getApplicationMinorVersion();

  int getPlatformMajorVersion();

  int getPlatformMinorVersion();

  int getExtensionVersion();
}
