/*
 * Persisted join bean between a sum fragment and the numeric expression that fragment sums. It
 * holds the reverse end of the fragment's one-to-one link and a plain link to the expression, both
 * read through field-value accessors. Owner lookup goes to a domain helper. Every lifecycle
 * callback and public-id assignment goes to a rule-version-dependent helper, so the join goes
 * through the same rule-version steps when it is created, saved or removed. Each constructor
 * builds both helpers and registers them with delegates.
 */
package entity;

import com.elnovio.bizrules.domain.SumExpressionFragmentJoinImpl;
import com.elnovio.bizrules.management.RuleVersionAwareInternal;
import com.elnovio.bizrules.management.RuleVersionDependentImpl;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Holds the numeric expression summed by a sum fragment.
 */
public class SumExpressionFragmentJoin extends BeanBase implements RuleVersionDependent,
    gw.bizrules.domain.RuleVersionDependent, RuleVersionAwareInternal {

  public static final EntityTypeReference<SumExpressionFragmentJoin> TYPE =
      new EntityTypeReference<>(SumExpressionFragmentJoin.class);
  /**
   * The third argument names NumericTransformExpressionJoin, the link declared on
   * SumExpressionFragment, so this is the reverse side. This class has no setter for it, so the
   * link is set from the fragment.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> SUMEXPRESSIONFRAGMENT_PROP =
      TYPE.oneToOne("SumExpressionFragment", SumExpressionFragment.class, "NumericTransformExpressionJoin");
  /**
   * The expression being summed; SumExpressionFragment's NumericTransformExpression accessors go
   * through its domain helper rather than reading this link.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> NUMERICTRANSFORMEXPRESSION_PROP =
      TYPE.link("NumericTransformExpression", ExpressionFragment.class);

  private final SumExpressionFragmentJoinImpl _impl;
  /**
   * The helper is typed with this class so its callbacks work on this join bean.
   */
  private final RuleVersionDependentImpl<SumExpressionFragmentJoin> _ruleVersionDependentImpl;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public SumExpressionFragmentJoin() {
    super();
    _impl = new SumExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    // Keep the same helper set in both constructors so a loaded join and a new one get the same
    // callbacks.
    delegates(_impl, _ruleVersionDependentImpl);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public SumExpressionFragmentJoin(Bundle bundle) {
    super(bundle);
    _impl = new SumExpressionFragmentJoinImpl(this);
    _ruleVersionDependentImpl = new RuleVersionDependentImpl<>(this);
    delegates(_impl, _ruleVersionDependentImpl);
  }

  public SumExpressionFragment getSumExpressionFragment() {
    return (SumExpressionFragment) getFieldValue(SUMEXPRESSIONFRAGMENT_PROP.get());
  }

  public ExpressionFragment getNumericTransformExpression() {
    return (ExpressionFragment) getFieldValue(NUMERICTRANSFORMEXPRESSION_PROP.get());
  }

  public void setNumericTransformExpression(ExpressionFragment value) {
    setFieldValue(NUMERICTRANSFORMEXPRESSION_PROP.get(), value);
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // The owners come entirely from the domain helper; this bean adds nothing to the result.
    return _impl.getOwners();
  }

  @Override
  public void onPreInit() {
    // Each lifecycle hook forwards to the helper and adds no step of its own, so any extra work
    // belongs here or in the helper.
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
    // Public-id assignment is also left to the rule-version helper instead of the bean's default.
    _ruleVersionDependentImpl.assignUniquePublicId();
  }
}
