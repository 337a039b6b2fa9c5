// Stand-in for the host platform, not module code: a method call on a value.
package gw.lang.parser.expressions;

/**
 * {@code root.method(args)}.
 */
public interface IBeanMethodCallExpression extends IMemberAccessExpression {
}
