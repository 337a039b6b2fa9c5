// Stand-in for the host platform, not module code: a string literal.
package gw.internal.gosu.parser.expressions;

/**
 * A string literal, e.g. {@code "abc"}.
 */
public class StringLiteral extends Literal {

  public StringLiteral(String value) {
    super(value);
  }

  @Override
  public String getValue() {
    return (String) super.getValue();
  }
}
