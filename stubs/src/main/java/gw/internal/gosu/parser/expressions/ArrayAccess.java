// Stand-in for the host platform, not module code: an indexed access.
package gw.internal.gosu.parser.expressions;

import java.lang.reflect.Array;
import java.util.List;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code root[index]} on an array or a list.
 */
public class ArrayAccess extends Expression {
  private final Expression _rootExpression;
  private final Expression _indexExpression;

  public ArrayAccess(Expression rootExpression, Expression indexExpression) {
    _rootExpression = addChild(rootExpression);
    _indexExpression = addChild(indexExpression);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object root = _rootExpression.evaluate(frame);
    int index = ((Number) _indexExpression.evaluate(frame)).intValue();
    return root instanceof List ? ((List<?>) root).get(index) : Array.get(root, index);
  }
}
