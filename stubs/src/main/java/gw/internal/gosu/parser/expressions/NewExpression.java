// Stand-in for the host platform, not module code: the creation of an object or array.
package gw.internal.gosu.parser.expressions;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import gw.internal.gosu.parser.Coercions;
import gw.internal.gosu.parser.EvaluationFrame;
import gw.internal.gosu.parser.Expression;

/**
 * {@code new T(args)} (a Java constructor) or {@code new T[] {elements}}.
 */
public class NewExpression extends Expression {
  private final Constructor<?> _constructor;
  private final Class<?> _arrayComponentClass;
  private final Expression[] _args;

  /** For an array, the constructor is null and the component class set; for an object, the reverse. */
  public NewExpression(Constructor<?> constructor, Class<?> arrayComponentClass, Expression[] args) {
    _constructor = constructor;
    _arrayComponentClass = arrayComponentClass;
    _args = args;
  }

  @Override
  public Object evaluate(EvaluationFrame frame) {
    Object[] values = new Object[_args.length];
    for (int i = 0; i < _args.length; i++) {
      values[i] = _args[i].evaluate(frame);
    }
    if (_constructor == null) {
      Object array = Array.newInstance(_arrayComponentClass, values.length);
      for (int i = 0; i < values.length; i++) {
        Array.set(array, i, Coercions.coerce(values[i], _arrayComponentClass));
      }
      return array;
    }
    Class<?>[] parameterClasses = _constructor.getParameterTypes();
    for (int i = 0; i < values.length; i++) {
      values[i] = Coercions.coerce(values[i], parameterClasses[i]);
    }
    try {
      return _constructor.newInstance(values);
    } catch (ReflectiveOperationException e) {
      throw Coercions.unchecked(e.getCause() == null ? e : e.getCause());
    }
  }
}
