// Stand-in for the host platform, not module code: a list of statements.
package gw.internal.gosu.parser.statements;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.ParsedElement;

/**
 * The statements of a program; the root of the partial tree of a program that failed to parse.
 */
public class StatementList extends ParsedElement {

  public StatementList(ParsedElement statement) {
    addChild(statement);
    setType(statement.getReturnType());
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object result = null;
    for (ParsedElement statement : getChildElements()) {
      result = statement.evaluate(frame);
    }
    return result;
  }
}
