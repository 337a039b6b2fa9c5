/*
 * Describes the value column of a lookup by its column id and column type, and gives read-only
 * access to the request definition that owns it. The request link is a one-to-one inverse of
 * RuleLookupRequestDef's ValueDefinition link, so it is set from the request side only. Scalar
 * columns go through the inherited field store. The owner lookup and all lifecycle hooks are
 * forwarded to one companion built in each constructor.
 */
package entity;

import com.elnovio.bizrules.domain.RuleLookupValueDefImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The value column of a lookup.
 */
public class RuleLookupValueDef extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<RuleLookupValueDef> TYPE =
      new EntityTypeReference<>(RuleLookupValueDef.class);
  /**
   * The inverse name "ValueDefinition" points at the link held by RuleLookupRequestDef. Reading
   * this property finds the request whose ValueDefinition is this bean.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULELOOKUPREQUESTDEF_PROP =
      TYPE.oneToOne("RuleLookupRequestDef", RuleLookupRequestDef.class, "ValueDefinition");
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> COLUMNID_PROP =
      TYPE.column("ColumnID", String.class);
  /**
   * The column type is kept as a plain string; no conversion or check happens here.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> COLUMNTYPE_PROP =
      TYPE.column("ColumnType", String.class);

  /**
   * The companion is created per bean and is final, so every hook reaches the same instance.
   */
  private final RuleLookupValueDefImpl _impl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleLookupValueDef() {
    super();
    _impl = new RuleLookupValueDefImpl(this);
    delegates(_impl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleLookupValueDef(Bundle bundle) {
    super(bundle);
    _impl = new RuleLookupValueDefImpl(this);
    delegates(_impl);
  }

  /**
   * There is no setter. To attach this value to a request, call setValueDefinition on the request.
   * Until then this returns null.
   */
  public RuleLookupRequestDef getRuleLookupRequestDef() {
    return (RuleLookupRequestDef) getFieldValue(RULELOOKUPREQUESTDEF_PROP.get());
  }

  public String getColumnID() {
    return (String) getFieldValue(COLUMNID_PROP.get());
  }

  public void setColumnID(String value) {
    setFieldValue(COLUMNID_PROP.get(), value);
  }

  public String getColumnType() {
    return (String) getFieldValue(COLUMNTYPE_PROP.get());
  }

  public void setColumnType(String value) {
    setFieldValue(COLUMNTYPE_PROP.get(), value);
  }

  /**
   * Ownership is resolved by the companion; this class only forwards the call.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _impl.getOwners();
  }

  @Override
  public void onPreInit() {
    _impl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _impl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _impl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _impl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _impl.assignUniquePublicId();
  }
}
