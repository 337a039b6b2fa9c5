// Stand-in for the host platform, not module code: the platform entity interface of beans with a bean version.
package entity;

import gw.entity.IColumnPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.pl.persistence.type.DynamicPropertyInfoReference;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An entity whose bean version (bumped at each commit that changes it) is visible.
 */
public interface Versionable extends KeyableBean {

  EntityTypeReference<Versionable> TYPE = new EntityTypeReference<>(Versionable.class);
  EntityPropertyInfoReference<IColumnPropertyInfo> BEANVERSION_PROP = TYPE.column("BeanVersion", Integer.class);

  /** The BeanVersion property of any versionable entity type. */
  DynamicPropertyInfoReference<IEntityPropertyInfo> BEANVERSION_DYNPROP =
      new DynamicPropertyInfoReference<>("BeanVersion");

  /** The version of the bean as committed; 0 before the first commit. */
  default Integer getBeanVersion() {
    return (Integer) getFieldValue("BeanVersion");
  }
}
