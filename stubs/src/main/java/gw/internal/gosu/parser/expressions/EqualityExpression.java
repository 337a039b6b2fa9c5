// Stand-in for the host platform, not module code: an equality test.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code a == b} or {@code a != b}: by {@code equals}, numbers by value across types.
 */
public class EqualityExpression extends ArithmeticExpression {

  public EqualityExpression(Expression lhs, String operator, Expression rhs) {
    super(lhs, operator, rhs);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    boolean equal = Coercions.areEqual(getLHS().evaluate(frame), getRHS().evaluate(frame));
    return getOperator().equals("==") == equal;
  }
}
