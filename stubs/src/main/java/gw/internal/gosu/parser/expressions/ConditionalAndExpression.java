// Stand-in for the host platform, not module code: a logical and.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code a and b}, evaluated left to right, stopping at the first false.
 */
public class ConditionalAndExpression extends ArithmeticExpression {

  public ConditionalAndExpression(Expression lhs, String operator, Expression rhs) {
    super(lhs, operator, rhs);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return Boolean.TRUE.equals(getLHS().evaluate(frame)) && Boolean.TRUE.equals(getRHS().evaluate(frame));
  }
}
