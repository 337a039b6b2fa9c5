// Stand-in for the host platform, not module code: factory of parser objects.
package gw.lang;

import gw.internal.gosu.parser.Symbol;
import gw.lang.parser.ISymbol;
import gw.lang.reflect.IType;

/**
 * Makes parser objects.
 */
public class GosuShop {

  private GosuShop() {
  }

  /** A symbol with that name, type and value. */
  public static ISymbol createSymbol(String name, IType type, Object value) {
    return new Symbol(name, type, value);
  }
}
