// Stand-in for the host platform, not module code: an access to a member of a value.
package gw.lang.parser.expressions;

import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;

/**
 * {@code root.member}: a property access or a method call on a root expression.
 */
public interface IMemberAccessExpression extends IParsedElement {

  IParsedElement getRootExpression();

  /** The type of the root expression, never null. */
  IType getRootType();

  /** The member name as written; {@code ""} after a trailing dot. */
  String getMemberName();

  /** The offset of the member name, just after the dot. */
  int getStartOffset();
}
