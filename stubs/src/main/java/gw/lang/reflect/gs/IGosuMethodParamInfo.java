// Stand-in for the host platform, not module code: a parameter with a declared name.
package gw.lang.reflect.gs;

import gw.lang.reflect.IParameterInfo;

/**
 * A parameter whose name is its declared name.
 */
public interface IGosuMethodParamInfo extends IParameterInfo {
}
