// Stand-in for the host platform, not module code: the values of a program's external symbols.
package gw.lang.reflect.gs;

/**
 * The values of the symbols a program reads, by name.
 */
public interface IExternalSymbolMap {

  Object getValue(String name);
}
