// Stand-in for the host platform, not module code: the null literal.
package gw.internal.gosu.parser.expressions;

/**
 * {@code null}.
 */
public class NullExpression extends Literal {

  public NullExpression() {
    super(null);
  }
}
