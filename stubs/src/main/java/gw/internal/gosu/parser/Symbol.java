// Stand-in for the host platform, not module code: a symbol.
package gw.internal.gosu.parser;

import gw.lang.parser.ISymbol;
import gw.lang.reflect.IType;

/**
 * A name with a type and a value.
 */
public class Symbol implements ISymbol {
  private final String _name;
  private final IType _type;
  private final Object _value;

  public Symbol(String name, IType type, Object value) {
    _name = name;
    _type = type;
    _value = value;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDisplayName() {
    return _name;
  }

  @Override
  public IType getType() {
    return _type;
  }

  @Override
  public Object getValue() {
    return _value;
  }

  @Override
  public String toString() {
    return _name;
  }
}
