// Stand-in for the host platform, not module code: a logical not.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code not a}.
 */
public class UnaryNotPlusMinusExpression extends Expression {
  private final Expression _expression;

  public UnaryNotPlusMinusExpression(Expression expression) {
    _expression = addChild(expression);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return !Boolean.TRUE.equals(_expression.evaluate(frame));
  }
}
