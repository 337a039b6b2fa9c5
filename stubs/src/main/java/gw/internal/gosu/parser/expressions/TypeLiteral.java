// Stand-in for the host platform, not module code: a type used as a value.
package gw.internal.gosu.parser.expressions;

import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;
import gw.internal.gosu.parser.MetaType;
import gw.lang.reflect.IMetaType;
import gw.lang.reflect.IType;

/**
 * A type name used as a value, e.g. {@code typekey.State} in {@code typekey.State.get("CA")}.
 */
public class TypeLiteral extends Expression {
  private final IType _literalType;

  public TypeLiteral(IType literalType) {
    _literalType = literalType;
    setType(MetaType.getLiteral(literalType));
  }

  /** The meta type; its {@code getType()} is the type written. */
  @Override
  public IMetaType getType() {
    return (IMetaType) getReturnType();
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    return _literalType;
  }
}
