// Stand-in for the host platform, not module code: a compiled program.
package gw.lang.reflect.gs;

import gw.lang.reflect.IType;

/**
 * A compiled expression or program, evaluated any number of times with different symbol values.
 */
public interface IGosuProgram {

  /** The static type of the value the program returns. */
  IType getReturnType();

  /** Runs the program with these symbol values and returns its value. */
  Object evaluate(IExternalSymbolMap symbols);
}
