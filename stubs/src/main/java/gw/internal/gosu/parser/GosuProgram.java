// Stand-in for the host platform, not module code: a compiled program.
package gw.internal.gosu.parser;

import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IExternalSymbolMap;
import gw.lang.reflect.gs.IGosuProgram;

/**
 * A parsed expression ready to be evaluated with symbol values.
 */
public class GosuProgram implements IGosuProgram {
  private final ParsedElement _root;

  public GosuProgram(ParsedElement root) {
    _root = root;
  }

  @Override
  public IType getReturnType() {
    return _root.getReturnType();
  }

  @Override
  public Object evaluate(IExternalSymbolMap symbols) {
    return _root.evaluate(new EvaluationFrame(symbols));
  }
}
