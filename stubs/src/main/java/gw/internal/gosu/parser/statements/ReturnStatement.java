// Stand-in for the host platform, not module code: a return statement.
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.internal.gosu.parser.ParsedElement;

/**
 * {@code return expression}; a program that failed to parse holds its expression in one.
 */
public class ReturnStatement extends ParsedElement {
  private final Expression _value;

  public ReturnStatement(Expression value) {
    _value = addChild(value);
    setType(value.getReturnType());
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return _value.evaluate(frame);
  }
}
