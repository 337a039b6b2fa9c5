// Stand-in for the host platform, not module code: a named, typed value known to the parser.
package gw.lang.parser;

import gw.lang.reflect.IType;

/**
 * A symbol: a name with a type and, at run time, a value.
 */
public interface ISymbol {

  String getName();

  String getDisplayName();

  IType getType();

  Object getValue();
}
