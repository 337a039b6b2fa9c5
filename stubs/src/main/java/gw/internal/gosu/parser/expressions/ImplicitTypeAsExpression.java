// Stand-in for the host platform, not module code: a conversion the parser inserts.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Expression;

/**
 * A conversion the parser inserts; the parser here inserts none, it converts numbers when calling.
 */
public class ImplicitTypeAsExpression extends TypeAsExpression {

  public ImplicitTypeAsExpression(Expression expression) {
    super(expression);
  }
}
