// Stand-in for the host platform, not module code: an object of a compiled Gosu class.
package gw.lang.reflect.gs;

import gw.lang.reflect.IType;

/**
 * An object that knows its own type.
 */
public interface IGosuClassObject {

  IType getIntrinsicType();
}
