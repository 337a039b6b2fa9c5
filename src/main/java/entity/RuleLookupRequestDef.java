/*
 * Defines a lookup by its table id, a description, the parameter columns, one value column and the
 * expression fragments that use it. Scalar columns and the value link go through the inherited
 * field store. The two arrays are stored on the child beans, each through a back-reference named
 * "RuleLookupRequestDef". The owner lookup and all lifecycle hooks go to one companion built in
 * each constructor, which makes this bean part of a rule version's content.
 */
package entity;

import com.elnovio.bizrules.domain.RuleLookupRequestDefImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The definition of a lookup: the table, the parameter columns and the value column.
 */
public class RuleLookupRequestDef extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<RuleLookupRequestDef> TYPE =
      new EntityTypeReference<>(RuleLookupRequestDef.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TABLEID_PROP =
      TYPE.column("TableID", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DESCRIPTION_PROP =
      TYPE.column("Description", String.class);
  /**
   * The third argument names the link on each element that points back here. An element belongs to
   * this array exactly when its RuleLookupRequestDef link is this bean.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> PARAMETERSDEFINITION_PROP =
      TYPE.array("ParametersDefinition", RuleLookupParameterDef.class, "RuleLookupRequestDef");
  /**
   * This side holds the link. RuleLookupValueDef declares the inverse as oneToOne through
   * "ValueDefinition", so the value definition can read its request back but cannot set it.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> VALUEDEFINITION_PROP =
      TYPE.link("ValueDefinition", RuleLookupValueDef.class);
  /**
   * This array is read-only in this class, because no add method is declared. Fragments join it by
   * setting their own back-reference.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> LOOKUPEXPRESSIONFRAGMENTS_PROP =
      TYPE.array("LookupExpressionFragments", LookupExpressionFragment.class, "RuleLookupRequestDef");

  /**
   * This is the single companion that receives the owner lookup and every lifecycle hook.
   */
  private final RuleLookupRequestDefImpl _impl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleLookupRequestDef() {
    super();
    _impl = new RuleLookupRequestDefImpl(this);
    // The companion is registered right after it is built, in the same order in both constructors.
    delegates(_impl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleLookupRequestDef(Bundle bundle) {
    super(bundle);
    _impl = new RuleLookupRequestDefImpl(this);
    delegates(_impl);
  }

  public String getTableID() {
    return (String) getFieldValue(TABLEID_PROP.get());
  }

  public void setTableID(String value) {
    setFieldValue(TABLEID_PROP.get(), value);
  }

  public String getDescription() {
    return (String) getFieldValue(DESCRIPTION_PROP.get());
  }

  public void setDescription(String value) {
    setFieldValue(DESCRIPTION_PROP.get(), value);
  }

  /**
   * The result reflects the current children whose back-reference points here. A request with no
   * parameters yields an empty array.
   */
  public RuleLookupParameterDef[] getParametersDefinition() {
    return getArray(PARAMETERSDEFINITION_PROP.get());
  }

  /**
   * Appends through the array property, which sets the element's back-reference to this bean.
   * There is no matching remove method here.
   */
  public void addToParametersDefinition(RuleLookupParameterDef element) {
    addToArray(PARAMETERSDEFINITION_PROP.get(), element);
  }

  public RuleLookupValueDef getValueDefinition() {
    return (RuleLookupValueDef) getFieldValue(VALUEDEFINITION_PROP.get());
  }

  /**
   * Attaching a value definition happens only here, because the value side exposes a getter alone.
   */
  public void setValueDefinition(RuleLookupValueDef value) {
    setFieldValue(VALUEDEFINITION_PROP.get(), value);
  }

  public LookupExpressionFragment[] getLookupExpressionFragments() {
    return getArray(LOOKUPEXPRESSIONFRAGMENTS_PROP.get());
  }

  /**
   * The owners given by the companion are the rule versions this definition belongs to.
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
