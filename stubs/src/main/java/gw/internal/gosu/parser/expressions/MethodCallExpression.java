// Stand-in for the host platform, not module code: a call of a function by name.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code name(args)}: a call of a function by name, or a call on a root that has no type info (an unknown name).
 * No functions are in scope here, so it is always an error.
 */
public class MethodCallExpression extends Expression {
  private final String _functionName;

  public MethodCallExpression(String functionName) {
    _functionName = functionName;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    throw new IllegalStateException("No function " + _functionName);
  }
}
