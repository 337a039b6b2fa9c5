// Stand-in for the host platform, not module code: a list literal.
package gw.internal.gosu.parser.expressions;

import java.util.ArrayList;
import java.util.List;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code { a, b, c }}: a new {@link ArrayList} of the values, typed {@code ArrayList<element type>}.
 */
public class CollectionInitializerExpression extends Expression {
  private final Expression[] _elements;

  public CollectionInitializerExpression(Expression[] elements) {
    _elements = elements;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    List<Object> result = new ArrayList<>();
    for (Expression element : _elements) {
      result.add(element.evaluate(frame));
    }
    return result;
  }
}
