// Stand-in for the host platform, not module code: a name.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.lang.parser.ISymbol;

/**
 * A name: a symbol, a rule variable or a block parameter. An unknown name still has a symbol, with the typed name.
 */
public class Identifier extends Expression {
  private final ISymbol _symbol;

  public Identifier(ISymbol symbol) {
    _symbol = symbol;
  }

  public ISymbol getSymbol() {
    return _symbol;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return frame.getValue(_symbol.getName());
  }
}
