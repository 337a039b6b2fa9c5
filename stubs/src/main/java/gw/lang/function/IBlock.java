// Stand-in for the host platform, not module code: a block (lambda) value.
package gw.lang.function;

/**
 * A block value that can be called with an argument array.
 */
public interface IBlock {

  Object invokeWithArgs(Object... arguments);
}
