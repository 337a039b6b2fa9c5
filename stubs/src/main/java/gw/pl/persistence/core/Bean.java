// Stand-in for the host platform, not module code: a bean, one row of an entity held in a bundle.
package gw.pl.persistence.core;

import entity.KeyableBean;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * A bean: the values of one entity row as held in one bundle.
 */
public interface Bean extends BundleProvider {

  /** The bean's ID. */
  Key getID();

  /** The bean's public ID. */
  String getPublicID();

  /** Sets the bean's public ID. */
  void setPublicID(String publicID);

  /** The bundle that holds this copy of the bean. */
  Bundle getBundle();

  /** The bean's entity type. */
  IEntityType getIntrinsicType();

  /** Whether the bean was created in its bundle and is not committed yet. */
  boolean isNew();

  /** Whether the bean has uncommitted changes (or is new, or removed). */
  boolean isChanged();

  /** Marks the bean for removal at commit. */
  void remove();

  /** Marks the bean as changed, so that its bundle commits (and calls back) it. */
  void touch();

  /** The bean reloaded with its committed values. */
  KeyableBean refresh();

  /** The names of the properties changed in the bundle, arrays included. */
  Set<String> getChangedFields();

  /** The properties changed in the bundle, arrays included. */
  Collection<IEntityPropertyInfo> getChangedProperties();

  /** Whether that property changed in the bundle. */
  boolean isFieldChanged(IEntityPropertyInfo property);

  /** The value of the property as committed (a bean for a link, a Key for a raw link is not given). */
  Object getOriginalValue(IEntityPropertyInfo property);

  /** The value of the property (a bean for a link, an array for an array). */
  Object getFieldValue(IEntityPropertyInfo property);

  /** Sets the value of the property. */
  void setFieldValue(IEntityPropertyInfo property, Object value);

  /** The value of the property with that name. */
  Object getFieldValue(String propertyName);

  /** Sets the value of the property with that name. */
  void setFieldValue(String propertyName, Object value);

  /** The bean's display name. */
  String getDisplayName();

  /** When the bean was first committed. */
  Date getCreateTime();

  /** When the bean was last committed. */
  Date getUpdateTime();
}
