// Stand-in for the host platform, not module code: the symbol values during an evaluation.
package gw.internal.gosu.parser;

import java.util.HashMap;
import java.util.Map;

import gw.lang.reflect.gs.IExternalSymbolMap;

/**
 * The values of the symbols during an evaluation: block parameters, then the external symbols.
 */
public class EvaluationFrame {
  private final IExternalSymbolMap _externalSymbols;
  private final EvaluationFrame _parent;
  private final Map<String, Object> _locals = new HashMap<>();

  public EvaluationFrame(IExternalSymbolMap externalSymbols) {
    this(externalSymbols, null);
  }

  private EvaluationFrame(IExternalSymbolMap externalSymbols, EvaluationFrame parent) {
    _externalSymbols = externalSymbols;
    _parent = parent;
  }

  /** A nested frame with one more local value. */
  public EvaluationFrame with(String name, Object value) {
    EvaluationFrame frame = new EvaluationFrame(_externalSymbols, this);
    frame._locals.put(name, value);
    return frame;
  }

  public Object getValue(String name) {
    for (EvaluationFrame frame = this; frame != null; frame = frame._parent) {
      if (frame._locals.containsKey(name)) {
        return frame._locals.get(name);
      }
    }
    return _externalSymbols.getValue(name);
  }
}
