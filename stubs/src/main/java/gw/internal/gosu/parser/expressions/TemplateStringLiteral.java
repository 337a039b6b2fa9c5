// Stand-in for the host platform, not module code: a string with expression holes.
package gw.internal.gosu.parser.expressions;

import java.util.List;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * A text with {@code ${expression}} holes: a template, or a string literal holding holes. Its value is the text
 * with each hole replaced by its value (null gives an empty text).
 */
public class TemplateStringLiteral extends Expression {
  private final List<Object> _parts;

  /** The parts in order: Strings for plain text and Expressions (also added as children) for holes. */
  public TemplateStringLiteral(List<Object> parts) {
    _parts = parts;
    for (Object part : parts) {
      if (part instanceof Expression) {
        addChild((Expression) part);
      }
    }
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    StringBuilder result = new StringBuilder();
    for (Object part : _parts) {
      if (part instanceof Expression) {
        Object value = ((Expression) part).evaluate(frame);
        result.append(value == null ? "" : value);
      } else {
        result.append(part);
      }
    }
    return result.toString();
  }
}
