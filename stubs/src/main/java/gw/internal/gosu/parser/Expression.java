// Stand-in for the host platform, not module code: the base of expression nodes.
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;

/**
 * An expression of the parse tree.
 */
public abstract class Expression extends ParsedElement {

  /** The static type of the expression. */
  public IType getType() {
    return getReturnType();
  }
}
