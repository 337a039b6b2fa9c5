// Stand-in for the host platform, not module code: the base of compiled blocks with one parameter and no result.
package gw.lang.function;

/**
 * A block with one parameter and no result; {@link #invokeWithArgs(Object...)} calls {@link #invoke(Object)}.
 */
public abstract class Procedure1 implements IBlock {

  public abstract void invoke(Object argument);

  @Override
  public Object invokeWithArgs(Object... arguments) {
    invoke(arguments[0]);
    return null;
  }
}
