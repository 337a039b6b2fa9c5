// Stand-in for the host platform, not module code: makes parsers.
package gw.lang.parser;

import gw.internal.gosu.parser.GosuProgramParser;

/**
 * Makes parsers.
 */
public class GosuParserFactory {

  private GosuParserFactory() {
  }

  public static IGosuParser createParser(ISymbolTable symbolTable, ScriptabilityModifiers scriptabilityModifiers) {
    return () -> symbolTable;
  }

  public static IGosuProgramParser createProgramParser() {
    return new GosuProgramParser();
  }
}
