// Stand-in for the host platform, not module code: a negation of a number.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code -a}.
 */
public class UnaryExpression extends Expression {
  private final Expression _expression;

  public UnaryExpression(Expression expression) {
    _expression = addChild(expression);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Number value = (Number) Coercions.coerce(_expression.evaluate(frame), Number.class);
    return Coercions.arithmetic('-', 0, value);
  }
}
