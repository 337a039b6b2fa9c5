// Stand-in for the host platform, not module code: a bound property reference.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.features.BoundPropertyReference;

/**
 * {@code root#Property}: a {@link BoundPropertyReference} to the property of the root's value.
 */
public class FeatureLiteral extends Expression {
  private final Expression _rootExpression;
  private final IPropertyInfo _propertyInfo;

  public FeatureLiteral(Expression rootExpression, IPropertyInfo propertyInfo) {
    _rootExpression = addChild(rootExpression);
    _propertyInfo = propertyInfo;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return new BoundPropertyReference<>(_rootExpression.getReturnType(), _propertyInfo, _rootExpression.evaluate(frame));
  }
}
