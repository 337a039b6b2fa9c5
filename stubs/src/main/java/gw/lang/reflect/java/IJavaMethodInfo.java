// Stand-in for the host platform, not module code: a method of a Java class.
package gw.lang.reflect.java;

import java.lang.reflect.Method;

import gw.lang.reflect.IMethodInfo;

/**
 * A method made from a reflected Java method.
 */
public interface IJavaMethodInfo extends IMethodInfo {

  Method getRawMethod();
}
