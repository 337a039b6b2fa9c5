// Stand-in for the host platform, not module code: the internal view of a bean.
package com.elnovio.pl.domain.persistence.core.impl;

import gw.entity.IEntityPropertyInfo;

/**
 * The internal view of a bean: stored values without resolving links.
 */
public interface BeanInternal {

  /** The stored value of a column or link (a link gives the target's Key). */
  Object getRawFieldValue(IEntityPropertyInfo property);

  /** The value of the property (a link gives the bean). */
  Object getFieldValue(IEntityPropertyInfo property);

  /** Sets the value of the property. */
  void setFieldValue(IEntityPropertyInfo property, Object value);
}
