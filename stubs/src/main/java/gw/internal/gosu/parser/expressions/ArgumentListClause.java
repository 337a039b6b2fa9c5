// Stand-in for the host platform, not module code: the arguments of a method call.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * The arguments of a method call, between its parentheses; the parent of each argument.
 */
public class ArgumentListClause extends Expression {

  @Override
  public Object evaluate(EvaluationFrame frame) {
    throw new UnsupportedOperationException("An argument list has no value");
  }
}
