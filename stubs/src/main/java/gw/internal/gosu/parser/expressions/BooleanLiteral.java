// Stand-in for the host platform, not module code: a boolean literal.
package gw.internal.gosu.parser.expressions;

/**
 * {@code true} or {@code false}.
 */
public class BooleanLiteral extends Literal {

  public BooleanLiteral(Object value) {
    super(value);
  }
}
