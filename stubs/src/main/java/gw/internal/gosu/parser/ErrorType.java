// Stand-in for the host platform, not module code: the type of an expression that failed to resolve.
package gw.internal.gosu.parser;

import gw.lang.reflect.AbstractType;

/**
 * The type of an unknown name or member: it has no type info, so nothing is looked up on it.
 */
public class ErrorType extends AbstractType {
  private static final ErrorType INSTANCE = new ErrorType();

  private ErrorType() {
  }

  public static ErrorType instance() {
    return INSTANCE;
  }

  @Override
  public String getName() {
    return "<error>";
  }

  @Override
  public boolean isAssignableFrom(gw.lang.reflect.IType type) {
    return true;
  }
}
