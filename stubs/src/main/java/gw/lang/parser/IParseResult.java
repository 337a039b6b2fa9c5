// Stand-in for the host platform, not module code: the result of parsing a program or template.
package gw.lang.parser;

import gw.lang.reflect.IType;
import gw.lang.reflect.gs.IGosuProgram;

/**
 * A successful parse: the tree and the compiled program.
 */
public interface IParseResult {

  /** The compiled program, reusable with different symbol values. */
  IGosuProgram getProgram();

  /** The root of the parse tree: the expression itself when the text is an expression. */
  IParsedElement getParsedElement();

  /** The expression (or statement list) of the program. */
  IParsedElement getExpression();

  /** The static type of the program's value. */
  IType getType();
}
