// Stand-in for the host platform, not module code: options of a parse.
package gw.lang.parser;

/**
 * Options of a parse; they change nothing here.
 */
public class ParserOptions {
  public ParserOptions withParser(IGosuParser parser) {
    return this;
  }

  public ParserOptions asThrowawayProgram() {
    return this;
  }
}
