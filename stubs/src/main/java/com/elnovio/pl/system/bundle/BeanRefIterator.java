// Stand-in for the host platform, not module code: visits the references of a bean.
package com.elnovio.pl.system.bundle;

import entity.KeyableBean;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.ILinkPropertyInfo;

import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;

/**
 * Visits the references of a bean: each foreign key of its type (one-to-ones left out) and each array.
 */
public abstract class BeanRefIterator {

  /** Calls {@link #handleForeignKey} for each foreign key and {@link #handleArray} for each array of the bean. */
  public void iterateOverReferencesOnBean(KeyableBean bean) {
    for (IEntityPropertyInfo property : bean.getIntrinsicType().getTypeInfo_Entity().getProperties()) {
      if (property instanceof IArrayPropertyInfo) {
        handleArray(bean, (IArrayPropertyInfo) property);
      } else if (property instanceof ILinkPropertyInfo && !((ILinkPropInfoInternal) property).isOneToOneLink()) {
        handleForeignKey(bean, (ILinkPropertyInfo) property);
      }
    }
  }

  /** Called for each foreign key of the bean. */
  protected abstract void handleForeignKey(KeyableBean bean, ILinkPropertyInfo foreignKey);

  /** Called for each array of the bean. */
  protected abstract void handleArray(KeyableBean containerBean, IArrayPropertyInfo array);
}
