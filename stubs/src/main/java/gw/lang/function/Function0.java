// Stand-in for the host platform, not module code: the base of compiled blocks with no parameter.
package gw.lang.function;

/**
 * A block with no parameter; {@link #invokeWithArgs(Object...)} calls {@link #invoke()}.
 */
public abstract class Function0 implements IFunction0<Object>, IBlock {

  @Override
  public abstract Object invoke();

  @Override
  public Object invokeWithArgs(Object... arguments) {
    return invoke();
  }
}
