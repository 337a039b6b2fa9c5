// Stand-in for the host platform, not module code: addition, subtraction and string concatenation.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code a + b} or {@code a - b}; {@code +} concatenates when either operand is a string.
 */
public class AdditiveExpression extends ArithmeticExpression {

  public AdditiveExpression(Expression lhs, String operator, Expression rhs) {
    super(lhs, operator, rhs);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object left = getLHS().evaluate(frame);
    Object right = getRHS().evaluate(frame);
    if (getOperator().equals("+") && (left instanceof String || right instanceof String
        || getReturnType().getBackingClass() == String.class)) {
      return String.valueOf(left) + right;
    }
    return Coercions.arithmetic(getOperator().charAt(0), (Number) Coercions.coerce(left, Number.class),
        (Number) Coercions.coerce(right, Number.class));
  }
}
