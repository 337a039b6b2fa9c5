/*
 * Stores one element of a list expression: a link to the owning list, a link to the element's
 * expression fragment, and an integer OrderNumber for its position. Field access goes through
 * static property references built from TYPE. Either constructor builds the same two helpers.
 * getOwners comes from the domain helper, and every lifecycle hook and public-id assignment is
 * forwarded to the rule-version helper.
 */
package entity;

import com.elnovio.bizrules.domain.ListExpressionFragmentJoinImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An element of a list expression, in its order.
 */
public class ListExpressionFragmentJoin extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<ListExpressionFragmentJoin> TYPE =
      new EntityTypeReference<>(ListExpressionFragmentJoin.class);
  /**
   * ListExpressionFragment.ELEMENTS_PROP names this link as its back reference, so the value
   * stored here decides which list's Elements array holds this join.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> LISTEXPRESSIONFRAGMENT_PROP =
      TYPE.link("ListExpressionFragment", ListExpressionFragment.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> EXPRESSIONFRAGMENT_PROP =
      TYPE.link("ExpressionFragment", ExpressionFragment.class);
  /**
   * Typed as Integer rather than int, so the getter can yield null and callers must not unbox it
   * blindly.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ORDERNUMBER_PROP =
      TYPE.column("OrderNumber", Integer.class);

  private final ListExpressionFragmentJoinImpl _impl;
  private final RuleVersionDependentImpl<ListExpressionFragmentJoin> _ruleVersionDependentImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public ListExpressionFragmentJoin() {
    super();
    _impl = new ListExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_impl, _ruleVersionDependentImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public ListExpressionFragmentJoin(Bundle bundle) {
    super(bundle);
    _impl = new ListExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_impl, _ruleVersionDependentImpl);
  }

  public ListExpressionFragment getListExpressionFragment() {
    return (ListExpressionFragment) getFieldValue(LISTEXPRESSIONFRAGMENT_PROP.get());
  }

  public void setListExpressionFragment(ListExpressionFragment value) {
    setFieldValue(LISTEXPRESSIONFRAGMENT_PROP.get(), value);
  }

  public ExpressionFragment getExpressionFragment() {
    return (ExpressionFragment) getFieldValue(EXPRESSIONFRAGMENT_PROP.get());
  }

  /**
   * The linked expression is the element itself; the join only records which list it belongs to
   * and where it sits.
   */
  public void setExpressionFragment(ExpressionFragment value) {
    setFieldValue(EXPRESSIONFRAGMENT_PROP.get(), value);
  }

  public Integer getOrderNumber() {
    return (Integer) getFieldValue(ORDERNUMBER_PROP.get());
  }

  public void setOrderNumber(Integer value) {
    // Stores the value as given, with no check here for duplicates, gaps or negative numbers among
    // sibling joins.
    setFieldValue(ORDERNUMBER_PROP.get(), value);
  }

  /**
   * Owners come from the join's domain helper, not from the rule-version helper used by the hooks
   * below.
   */
  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _impl.getOwners();
  }

  @Override
  public void onPreInit() {
    _ruleVersionDependentImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleVersionDependentImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleVersionDependentImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleVersionDependentImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleVersionDependentImpl.assignUniquePublicId();
  }
}
