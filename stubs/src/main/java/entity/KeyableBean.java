// Stand-in for the host platform, not module code: the platform entity every entity is.
package entity;

import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.pl.persistence.core.Bean;
import gw.pl.persistence.core.Key;
import gw.pl.persistence.type.DynamicPropertyInfoReference;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.Date;

/**
 * The platform's root entity: every bean has an ID, a public ID, create and update times.
 */
public interface KeyableBean extends Bean {

  EntityTypeReference<KeyableBean> TYPE = new EntityTypeReference<>(KeyableBean.class, "Keyable Bean");
  EntityPropertyInfoReference<IColumnPropertyInfo> ID_PROP = TYPE.column("ID", Key.class);
  EntityPropertyInfoReference<IColumnPropertyInfo> PUBLICID_PROP = TYPE.column("PublicID", String.class);
  EntityPropertyInfoReference<IColumnPropertyInfo> CREATETIME_PROP = TYPE.column("CreateTime", Date.class);
  EntityPropertyInfoReference<IColumnPropertyInfo> UPDATETIME_PROP = TYPE.column("UpdateTime", Date.class);

  /** The ID property of any entity type. */
  DynamicPropertyInfoReference<IEntityPropertyInfo> ID_DYNPROP = new DynamicPropertyInfoReference<>("ID");
}
