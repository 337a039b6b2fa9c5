// Stand-in for the host platform, not module code: the result of a successful parse.
package gw.internal.gosu.parser;

import gw.lang.parser.IParseResult;
import gw.lang.parser.IParsedElement;
import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuProgram;

/**
 * A successful parse: the expression and its program.
 */
public class ParseResult implements IParseResult {
  private final ParsedElement _root;

  public ParseResult(ParsedElement root) {
    _root = root;
  }

  @Override
  public IGosuProgram getProgram() {
    return new GosuProgram(_root);
  }

  @Override
  public IParsedElement getParsedElement() {
    return _root;
  }

  @Override
  public IParsedElement getExpression() {
    return _root;
  }

  @Override
  public IType getType() {
    return _root.getReturnType();
  }
}
