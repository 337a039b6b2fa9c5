// Stand-in for the host platform, not module code: an explicit conversion.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code expression as Type}: numbers are converted to the numeric type, other values are checked.
 */
public class TypeAsExpression extends Expression {
  private final Expression _expression;

  public TypeAsExpression(Expression expression) {
    _expression = addChild(expression);
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object value = _expression.evaluate(frame);
    Class<?> target = getReturnType().getBackingClass();
    if (value == null || target == null) {
      return value;
    }
    Object converted = Coercions.coerce(value, target);
    if (!gw.internal.gosu.parser.Primitives.box(target).isInstance(converted)) {
      throw new ClassCastException(value.getClass().getName() + " cannot be converted to " + getReturnType().getName());
    }
    return converted;
  }
}
