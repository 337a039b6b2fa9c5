// Stand-in for the host platform, not module code: a character literal.
package gw.internal.gosu.parser.expressions;

/**
 * A character literal, e.g. {@code 'a'}.
 */
public class CharLiteral extends Literal {

  public CharLiteral(Object value) {
    super(value);
  }
}
