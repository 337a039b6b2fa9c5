// Stand-in for the host platform, not module code: the platform interface of beans loaded by a load command.
package com.elnovio.commons.entity;

import gw.entity.IEntityPropertyInfo;
import gw.pl.persistence.type.DynamicPropertyInfoReference;

/**
 * A bean that records the load command that created it; no entity of this stand-in is one.
 */
public interface Loadable {

  /** The LoadCommandID property of a loadable entity type. */
  DynamicPropertyInfoReference<IEntityPropertyInfo> LOADCOMMANDID_DYNPROP =
      new DynamicPropertyInfoReference<>("LoadCommandID");
}
