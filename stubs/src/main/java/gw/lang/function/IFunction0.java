// Stand-in for the host platform, not module code: a block with no parameter.
package gw.lang.function;

/**
 * A block with no parameter that returns a value.
 */
public interface IFunction0<R> {

  R invoke();
}
