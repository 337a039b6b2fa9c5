// Stand-in for the host platform, not module code: a node of the parse tree.
package gw.lang.parser;

import java.util.List;

import gw.lang.reflect.IType;

/**
 * A node of the parse tree: an expression or statement, with its location and static type.
 */
public interface IParsedElement {

  IParseTree getLocation();

  /** The static type of the value, never null. */
  IType getReturnType();

  /** The enclosing element, or null for the root. */
  IParsedElement getParent();

  boolean hasParseExceptions();

  boolean hasParseIssues();

  /** The errors found at this element. */
  List<IParseIssue> getParseExceptions();

  /** Adds to the list this element and its descendants of that class, in source order; true if any was added. */
  <E extends IParsedElement> boolean getContainedParsedElementsByType(Class<E> parsedElementType, List<E> result);
}
