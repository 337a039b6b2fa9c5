// Stand-in for the host platform, not module code: one bean (or reference to one) of an import graph.
package gw.api.importing.graph;

import java.util.Collection;

/**
 * One element of a {@link Graph}: a bean with its attributes (a link attribute holds the element
 * id of the linked element), a reference to a bean that must already exist, or a typekey.
 */
public interface Element {

  Collection<String> getAttributeNames();

  /**
   * The attribute's value, or null when the element has no such attribute.
   */
  String getAttribute(String name);

  /**
   * The full name of the element's entity type, e.g. {@code entity.RuleVersion}.
   */
  String getEntityTypeName();

  String getPublicId();

  String getDisplayName();

  boolean isTypeKey();

  /**
   * True when the element only refers to a bean that must already exist where it is imported.
   */
  boolean isReference();

  void removeAttribute(String name);
}
