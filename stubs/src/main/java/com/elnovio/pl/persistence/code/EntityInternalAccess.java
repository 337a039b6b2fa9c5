// Stand-in for the host platform, not module code: the internal interface of any bean.
package com.elnovio.pl.persistence.code;

/**
 * Gives the internal interface (the XInternal view) of any bean.
 */
public final class EntityInternalAccess {

  private EntityInternalAccess() {
  }

  /** The bean's internal interface, as {@link BeanBase#getInternalInterface()} gives it. */
  public static Object getInternalInterface(Object bean) {
    return ((BeanBase) bean).getInternalInterface();
  }
}
