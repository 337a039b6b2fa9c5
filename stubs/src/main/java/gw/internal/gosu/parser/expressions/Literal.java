// Stand-in for the host platform, not module code: the base of literal nodes.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * A literal value.
 */
public class Literal extends Expression {
  private final Object _value;

  public Literal(Object value) {
    _value = value;
  }

  public Object getValue() {
    return _value;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return _value;
  }
}
