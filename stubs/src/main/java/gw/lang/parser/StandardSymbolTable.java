// Stand-in for the host platform, not module code: the standard symbol table.
package gw.lang.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A symbol table over a map from name to symbol.
 */
public class StandardSymbolTable implements ISymbolTable {
  private final Map<CharSequence, ISymbol> _symbols = new LinkedHashMap<>();

  public StandardSymbolTable() {
    this(false);
  }

  /** The flag asks for the common symbols of the host; there are none here. */
  public StandardSymbolTable(boolean defineCommonSymbols) {
  }

  @Override
  public ISymbol getSymbol(CharSequence name) {
    return name == null ? null : _symbols.get(name.toString());
  }

  @Override
  public void putSymbol(ISymbol symbol) {
    _symbols.put(symbol.getName(), symbol);
  }
}
