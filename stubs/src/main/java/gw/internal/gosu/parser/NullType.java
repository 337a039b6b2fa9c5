// Stand-in for the host platform, not module code: the type of the null literal.
package gw.internal.gosu.parser;

import gw.lang.reflect.AbstractType;

/**
 * The type of {@code null}: assignable to every non-primitive type.
 */
public class NullType extends AbstractType {
  private static final NullType INSTANCE = new NullType();

  private NullType() {
  }

  public static NullType instance() {
    return INSTANCE;
  }

  @Override
  public String getName() {
    return "null";
  }
}
