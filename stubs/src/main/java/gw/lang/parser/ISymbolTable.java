// Stand-in for the host platform, not module code: the symbols in scope.
package gw.lang.parser;

/**
 * The symbols in scope, by name.
 */
public interface ISymbolTable {

  /** The symbol of that name, or null. */
  ISymbol getSymbol(CharSequence name);

  void putSymbol(ISymbol symbol);
}
