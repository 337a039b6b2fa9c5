// Stand-in for the host platform, not module code: an ordering comparison.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code a < b}, {@code a <= b}, {@code a > b} or {@code a >= b}; numbers compare by value across types.
 */
public class RelationalExpression extends ArithmeticExpression {

  public RelationalExpression(Expression lhs, String operator, Expression rhs) {
    super(lhs, operator, rhs);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    int comparison = Coercions.compare(getLHS().evaluate(frame), getRHS().evaluate(frame));
    switch (getOperator()) {
      case "<":
        return comparison < 0;
      case "<=":
        return comparison <= 0;
      case ">":
        return comparison > 0;
      default:
        return comparison >= 0;
    }
  }
}
