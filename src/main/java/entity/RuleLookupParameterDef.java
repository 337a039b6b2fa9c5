/*
 * Describes one parameter column of a lookup definition: the request definition it belongs to, the
 * column id and type, and the symbol bound to that column. The three plain columns and the parent
 * link are read and written through the inherited field store. The owner lookup and every
 * lifecycle hook (pre-init, before insert, update and remove, and public id assignment) are
 * forwarded to one companion implementation, which each constructor builds and registers the same
 * way.
 */
package entity;

import com.elnovio.bizrules.domain.RuleLookupParameterDefImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A parameter column of a lookup, with the symbol bound to it.
 */
public class RuleLookupParameterDef extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<RuleLookupParameterDef> TYPE =
      new EntityTypeReference<>(RuleLookupParameterDef.class);
  /**
   * This link is the child side of the ParametersDefinition array on RuleLookupRequestDef, which
   * names "RuleLookupRequestDef" as its back-reference. Setting it is therefore what places this
   * parameter in that request's array.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULELOOKUPREQUESTDEF_PROP =
      TYPE.link("RuleLookupRequestDef", RuleLookupRequestDef.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> COLUMNID_PROP =
      TYPE.column("ColumnID", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> COLUMNTYPE_PROP =
      TYPE.column("ColumnType", String.class);
  /**
   * The symbol is a free string here; nothing in this class checks its format or its uniqueness
   * within a request.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> SYMBOL_PROP =
      TYPE.column("Symbol", String.class);

  /**
   * The companion is created once per bean and is final, so every forwarded hook and the owner
   * lookup act on the same object for the bean's whole life.
   */
  private final RuleLookupParameterDefImpl _impl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleLookupParameterDef() {
    super();
    _impl = new RuleLookupParameterDefImpl(this);
    // The companion is registered only after it exists. Both constructors do the same, so a bean
    // created in code and a bean loaded by a bundle get identical behaviour.
    delegates(_impl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleLookupParameterDef(Bundle bundle) {
    super(bundle);
    _impl = new RuleLookupParameterDefImpl(this);
    delegates(_impl);
  }

  public RuleLookupRequestDef getRuleLookupRequestDef() {
    return (RuleLookupRequestDef) getFieldValue(RULELOOKUPREQUESTDEF_PROP.get());
  }

  public void setRuleLookupRequestDef(RuleLookupRequestDef value) {
    setFieldValue(RULELOOKUPREQUESTDEF_PROP.get(), value);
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

  public String getSymbol() {
    return (String) getFieldValue(SYMBOL_PROP.get());
  }

  public void setSymbol(String value) {
    setFieldValue(SYMBOL_PROP.get(), value);
  }

  /**
   * The owners returned tie this part to the rule versions it belongs to, so a change here counts
   * as a change to those versions.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _impl.getOwners();
  }

  /**
   * The hooks below add no logic of their own; any rule applied on insert, update or remove lives
   * in the companion.
   */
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
