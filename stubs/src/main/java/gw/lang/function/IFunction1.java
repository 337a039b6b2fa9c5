// Stand-in for the host platform, not module code: a block with one parameter.
package gw.lang.function;

/**
 * A block with one parameter that returns a value.
 */
public interface IFunction1<R, P> {

  R invoke(P argument);
}
