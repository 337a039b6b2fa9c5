// Stand-in for the host platform, not module code: a parser bound to a symbol table.
package gw.lang.parser;

/**
 * A parser configured with the symbols in scope.
 */
public interface IGosuParser {

  ISymbolTable getSymbolTable();
}
