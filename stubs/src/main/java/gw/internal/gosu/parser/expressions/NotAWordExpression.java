// Stand-in for the host platform, not module code: a placeholder for a missing expression.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * Stands where an expression is missing (an error), e.g. in an empty {@code ${}} of a template.
 */
public class NotAWordExpression extends Expression {

  @Override
  public Object evaluate(EvaluationFrame frame) {
    throw new IllegalStateException("Missing expression");
  }
}
