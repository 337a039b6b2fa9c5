// Stand-in for the host platform, not module code: the platform's internal views of beans, bundles and metadata.
package com.elnovio.pl.system.internal;

import com.elnovio._generated.entity.KeyableBeanInternal;
import com.elnovio.commons.entity.type2.IArrayPropInfoInternal;
import com.elnovio.commons.entity.type2.IEdgeLinkPropertyInfoInternal;
import com.elnovio.commons.entity.type2.IEntityPropInfoInternal;
import com.elnovio.commons.entity.type2.IEntityTypeInternal;
import com.elnovio.commons.entity.type2.ILinkPropInfoInternal;
import com.elnovio.pl.domain.persistence.core.impl.BeanInternal;
import com.elnovio.pl.domain.persistence.core.impl.BundleInternal;
import com.elnovio.pl.system.database.ISimpleQueryBuilderInternal;

import entity.KeyableBean;
import entity.User;
import gw.api.database.ISimpleQueryBuilder;
import gw.entity.IArrayPropertyInfo;
import gw.entity.IEdgeLinkPropertyInfo;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;

/**
 * Narrows platform objects to their internal views.
 */
public class InternalMethods {

  protected InternalMethods() {
  }

  /** The user's internal view: its permission checks answered from the user's grants. */
  public static UserInternal asUserInternal(User user) {
    return (object, permission) -> user.hasPermission(permission);
  }

  /** The bean's display name and public ID. */
  public static KeyableBeanInternal asKeyableBeanInternal(KeyableBean bean) {
    return (KeyableBeanInternal) bean;
  }

  /** The bean's stored values. */
  public static BeanInternal asBeanInternal(KeyableBean bean) {
    return (BeanInternal) bean;
  }

  /** The bundle's beans by status. */
  public static BundleInternal asBundleInternal(Bundle bundle) {
    return (BundleInternal) bundle;
  }

  /** The property's kind. */
  public static IEntityPropInfoInternal asIEntityPropInfoInternal(IEntityPropertyInfo property) {
    return (IEntityPropInfoInternal) property;
  }

  /** The link's internal view. */
  public static ILinkPropInfoInternal asILinkPropInfoInternal(ILinkPropertyInfo link) {
    return (ILinkPropInfoInternal) link;
  }

  /** The array's internal view. */
  public static IArrayPropInfoInternal asIArrayPropInfoInternal(IArrayPropertyInfo array) {
    return (IArrayPropInfoInternal) array;
  }

  /** The edge link's internal view. */
  public static IEdgeLinkPropertyInfoInternal asIEdgeLinkPropertyInfoInternal(IEdgeLinkPropertyInfo link) {
    return (IEdgeLinkPropertyInfoInternal) link;
  }

  /** The entity type's internal view. */
  public static IEntityTypeInternal asIEntityTypeInternal(IEntityType type) {
    return (IEntityTypeInternal) type;
  }

  /** The query's internal view: its tables. */
  public static ISimpleQueryBuilderInternal asISimpleQueryBuilderInternal(ISimpleQueryBuilder<?> query) {
    return (ISimpleQueryBuilderInternal) query;
  }
}
