/*
 * Persists the link between a filtered iterable expression fragment and the expression fragment
 * that supplies its collection, with field access going through static property references built
 * from TYPE. Both constructors build the same two helpers after the base constructor and pass them
 * to delegates. getOwners is answered by the domain helper, while every lifecycle hook and
 * public-id assignment goes to the rule-version helper.
 */
package entity;

import com.elnovio.bizrules.domain.FilteredIterableExpressionFragmentJoinImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Holds the collection expression of a count or sum fragment.
 */
public class FilteredIterableExpressionFragmentJoin extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  /**
   * Declared before the property references because their initializers call TYPE, and Java runs
   * static initializers in textual order; if TYPE were moved below them, it would still be null
   * when they use it.
   */
  public static final EntityTypeReference<FilteredIterableExpressionFragmentJoin> TYPE =
      new EntityTypeReference<>(FilteredIterableExpressionFragmentJoin.class);
  /**
   * One-to-one whose third argument names the property on the other side; this class offers only a
   * getter for it, so the link is never set from here.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> FILTEREDITERABLEEXPRESSIONFRAGMENT_PROP =
      TYPE.oneToOne("FilteredIterableExpressionFragment", FilteredIterableExpressionFragment.class,
          "IterableExpressionJoin");
  /**
   * The expression fragment that supplies the collection; unlike the one-to-one above, it has both
   * a getter and a setter.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> ITERABLEEXPRESSION_PROP =
      TYPE.link("IterableExpression", ExpressionFragment.class);

  private final FilteredIterableExpressionFragmentJoinImpl _impl;
  private final RuleVersionDependentImpl<FilteredIterableExpressionFragmentJoin> _ruleVersionDependentImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public FilteredIterableExpressionFragmentJoin() {
    super();
    _impl = new FilteredIterableExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_impl, _ruleVersionDependentImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public FilteredIterableExpressionFragmentJoin(Bundle bundle) {
    super(bundle);
    _impl = new FilteredIterableExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_impl, _ruleVersionDependentImpl);
  }

  public FilteredIterableExpressionFragment getFilteredIterableExpressionFragment() {
    return (FilteredIterableExpressionFragment) getFieldValue(FILTEREDITERABLEEXPRESSIONFRAGMENT_PROP.get());
  }

  public ExpressionFragment getIterableExpression() {
    return (ExpressionFragment) getFieldValue(ITERABLEEXPRESSION_PROP.get());
  }

  public void setIterableExpression(ExpressionFragment value) {
    setFieldValue(ITERABLEEXPRESSION_PROP.get(), value);
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // Owners come from the domain helper, not from the rule-version helper that handles the hooks
    // below.
    return _impl.getOwners();
  }

  @Override
  public void onPreInit() {
    // Each hook below only forwards to the rule-version helper; this class adds no work before or
    // after it.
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
