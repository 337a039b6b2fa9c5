// Stand-in for the host platform, not module code: a block (lambda).
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.lang.function.IBlock;

/**
 * {@code \x -> { return expression }}: a block of one parameter.
 */
public class BlockExpression extends Expression {
  private final String _parameterName;
  private final Expression _body;

  public BlockExpression(String parameterName, Expression body) {
    _parameterName = parameterName;
    _body = addChild(body);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return (IBlock) arguments -> _body.evaluate(frame.with(_parameterName, arguments[0]));
  }
}
