// Stand-in for the host platform, not module code: a method call on a value.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EnhancementMethodInfo;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.internal.gosu.parser.FunctionType;
import gw.internal.gosu.parser.MemberResolver;
import gw.lang.parser.expressions.IBeanMethodCallExpression;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IType;

/**
 * {@code root.method(args)}. The method descriptor is null when no method of that name exists, and then the
 * arguments are children of the call itself rather than of an {@link ArgumentListClause}; the function type is null
 * when no method fits the arguments.
 */
public class BeanMethodCallExpression extends Expression implements IBeanMethodCallExpression {
  private final Expression _rootExpression;
  private final String _methodName;
  private final int _methodOffset;
  private final IMethodInfo _methodDescriptor;
  private final boolean _resolved;
  private final Expression[] _args;

  public BeanMethodCallExpression(Expression rootExpression, String methodName, int methodOffset,
                                  IMethodInfo methodDescriptor, boolean resolved, ArgumentListClause argumentList,
                                  Expression[] args) {
    _rootExpression = addChild(rootExpression);
    if (argumentList != null) {
      addChild(argumentList);
    } else {
      for (Expression arg : args) {
        addChild(arg);
      }
    }
    _methodName = methodName;
    _methodOffset = methodOffset;
    _methodDescriptor = methodDescriptor;
    _resolved = resolved;
    _args = args;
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
    return _methodName;
  }

  /** The offset of the method name, just after the dot. */
  @Override
  public int getStartOffset() {
    return _methodOffset;
  }

  public IMethodInfo getMethodDescriptor() {
    return _methodDescriptor;
  }

  /** The type of the called method, or null when no method fits. */
  public IType getFunctionType() {
    return _resolved ? new FunctionType(_methodDescriptor) : null;
  }

  public Expression[] getArgs() {
    return _args.clone();
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object root = _rootExpression.evaluate(frame);
    Object[] arguments = new Object[_args.length];
    for (int i = 0; i < _args.length; i++) {
      arguments[i] = _args[i].evaluate(frame);
    }
    Object result = MemberResolver.callMethod(_methodDescriptor, root, arguments);
    // an enhancement's value takes the type the call was given, e.g. the zero of an empty sum
    return _methodDescriptor instanceof EnhancementMethodInfo ? Coercions.coerce(result, getReturnType().getBackingClass()) : result;
  }
}
