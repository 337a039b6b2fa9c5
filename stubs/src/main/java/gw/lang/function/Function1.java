// Stand-in for the host platform, not module code: the base of compiled blocks with one parameter.
package gw.lang.function;

/**
 * A block with one parameter; {@link #invokeWithArgs(Object...)} calls {@link #invoke(Object)}.
 */
public abstract class Function1 implements IFunction1<Object, Object>, IBlock {

  @Override
  public abstract Object invoke(Object argument);

  @Override
  public Object invokeWithArgs(Object... arguments) {
    return invoke(arguments[0]);
  }
}
