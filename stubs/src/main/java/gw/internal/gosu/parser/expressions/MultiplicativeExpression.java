// Stand-in for the host platform, not module code: multiplication, division and remainder.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code a * b}, {@code a / b} or {@code a % b}.
 */
public class MultiplicativeExpression extends ArithmeticExpression {

  public MultiplicativeExpression(Expression lhs, String operator, Expression rhs) {
    super(lhs, operator, rhs);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object left = getLHS().evaluate(frame);
    Object right = getRHS().evaluate(frame);
    return Coercions.arithmetic(getOperator().charAt(0), (Number) Coercions.coerce(left, Number.class),
        (Number) Coercions.coerce(right, Number.class));
  }
}
