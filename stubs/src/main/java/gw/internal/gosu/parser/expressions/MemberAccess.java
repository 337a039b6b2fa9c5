// Stand-in for the host platform, not module code: a property access.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.internal.gosu.parser.MemberResolver;
import gw.internal.gosu.parser.ParsedElement;
import gw.lang.parser.expressions.IMemberAccessExpression;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

/**
 * {@code root.Property}. The member name is {@code ""} after a trailing dot, and the property info is null when the
 * root type has no such property. Reading a property of null gives null.
 */
public class MemberAccess extends Expression implements IMemberAccessExpression {
  private final Expression _rootExpression;
  private final String _memberName;
  private final int _memberOffset;
  private final IPropertyInfo _propertyInfo;

  public MemberAccess(Expression rootExpression, String memberName, int memberOffset, IPropertyInfo propertyInfo) {
    _rootExpression = addChild(rootExpression);
    _memberName = memberName;
    _memberOffset = memberOffset;
    _propertyInfo = propertyInfo;
  }

  @Override
  public Expression getRootExpression() {
    return _rootExpression;
  }

  @Override
  public IType getRootType() {
    return _rootExpression.getReturnType();
  }

  @Override
  public String getMemberName() {
    return _memberName;
  }

  /** The member as written; its text is the member name. */
  public String getMemberExpression() {
    return _memberName;
  }

  @Override
  public int getStartOffset() {
    return _memberOffset;
  }

  public IPropertyInfo getPropertyInfo() {
    return _propertyInfo;
  }

  public IPropertyInfo getCompileTimePropertyInfo() {
    return _propertyInfo;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object root = ((ParsedElement) _rootExpression).evaluate(frame);
    return MemberResolver.readProperty(_propertyInfo, root);
  }
}
