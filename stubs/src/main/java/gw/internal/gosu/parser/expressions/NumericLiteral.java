// Stand-in for the host platform, not module code: a number literal.
package gw.internal.gosu.parser.expressions;

/**
 * A number literal, e.g. {@code 3}, {@code 3L}, {@code 2.5D}.
 */
public class NumericLiteral extends Literal {

  public NumericLiteral(Object value) {
    super(value);
  }
}
