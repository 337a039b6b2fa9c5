// Stand-in for the host platform, not module code: a parenthesized expression.
package gw.internal.gosu.parser;

/**
 * {@code ( expression )}.
 */
public class ParenthesizedExpression extends Expression {
  private final Expression _expression;

  public ParenthesizedExpression(Expression expression) {
    _expression = addChild(expression);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return _expression.evaluate(frame);
  }
}
