// Stand-in for the host platform, not module code: parses programs and templates.
package gw.lang.parser;

import gw.lang.parser.exceptions.ParseResultsException;

/**
 * Parses and compiles expressions and templates against a symbol table.
 */
public interface IGosuProgramParser {

  /** Parses an expression; throws {@link ParseResultsException} (with a partial tree) on errors. */
  IParseResult parseExpressionOrProgram(String text, ISymbolTable symbolTable, ParserOptions options)
      throws ParseResultsException;

  /** Parses a template with {@code ${...}} holes; throws {@link ParseResultsException} (with a partial tree) on errors. */
  IParseResult parseTemplate(String text, ISymbolTable symbolTable, ParserOptions options)
      throws ParseResultsException;
}
