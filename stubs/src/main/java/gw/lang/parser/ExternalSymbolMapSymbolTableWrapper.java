// Stand-in for the host platform, not module code: symbol values read from a symbol table.
package gw.lang.parser;

import gw.lang.reflect.gs.IExternalSymbolMap;

/**
 * Gives a program the values of the symbols of a symbol table.
 */
public class ExternalSymbolMapSymbolTableWrapper implements IExternalSymbolMap {
  private final ISymbolTable _symbolTable;

  public ExternalSymbolMapSymbolTableWrapper(ISymbolTable symbolTable) {
    _symbolTable = symbolTable;
  }

  @Override
  public Object getValue(String name) {
    ISymbol symbol = _symbolTable.getSymbol(name);
    if (symbol == null) {
      throw new IllegalStateException("No value for symbol " + name);
    }
    return symbol.getValue();
  }
}
