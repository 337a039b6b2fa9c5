// Stand-in for the host platform, not module code: the base of binary operator nodes.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Expression;

/**
 * An expression with two operands and an operator.
 */
public abstract class ArithmeticExpression extends Expression {
  private final Expression _lhs;
  private final Expression _rhs;
  private final String _operator;

  protected ArithmeticExpression(Expression lhs, String operator, Expression rhs) {
    _lhs = addChild(lhs);
    _operator = operator;
    _rhs = addChild(rhs);
  }

  public Expression getLHS() {
    return _lhs;
  }

  public Expression getRHS() {
    return _rhs;
  }

  public String getOperator() {
    return _operator;
  }
}
