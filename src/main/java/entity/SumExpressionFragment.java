/*
 * Stores a fragment that sums a numeric expression over the elements of a collection that pass the
 * inherited filter condition. The bean's own link is read and written through field-value
 * accessors keyed by property references built from TYPE. Domain behaviour and code-text building
 * sit in two helper objects, which each constructor builds and registers with delegates. The
 * summed expression is not a direct link on this bean. It sits on a separate join bean, and the
 * NumericTransformExpression accessors reach it through the domain helper rather than through that
 * link.
 */
package entity;

import com.elnovio._generated.entity.SumExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.SumExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.SumExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.SumExpressionFragmentImpl;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

/**
 * The sum of a numeric expression over the elements of a collection that meet the nested condition.
 */
public class SumExpressionFragment extends FilteredIterableExpressionFragment
    implements SumExpressionFragmentDomainMethods, SumExpressionFragmentInternal {

  /**
   * TYPE must be declared first because static initializers run in textual order. The property
   * reference below is built from it and would fail if TYPE were still null.
   */
  public static final EntityTypeReference<SumExpressionFragment> TYPE =
      new EntityTypeReference<>(SumExpressionFragment.class);
  /**
   * Links to the join bean that holds the summed expression; the join declares the other end of
   * this link as one-to-one.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> NUMERICTRANSFORMEXPRESSIONJOIN_PROP =
      TYPE.link("NumericTransformExpressionJoin", SumExpressionFragmentJoin.class);

  /**
   * Both helpers are final and belong to this bean alone; each is constructed with this bean as
   * its argument.
   */
  private final SumExpressionFragmentImpl _impl;
  private final SumExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public SumExpressionFragment() {
    super();
    _impl = new SumExpressionFragmentImpl(this);
    _gosuTextBuilder = new SumExpressionFragmentGosuTextBuilder(this);
    // Both constructors must build and register the same helpers, so a bean loaded by a bundle
    // behaves the same as one created new.
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public SumExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new SumExpressionFragmentImpl(this);
    _gosuTextBuilder = new SumExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected SumExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected SumExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public SumExpressionFragmentJoin getNumericTransformExpressionJoin() {
    // The cast holds because the link was declared with SumExpressionFragmentJoin.class.
    return (SumExpressionFragmentJoin) getFieldValue(NUMERICTRANSFORMEXPRESSIONJOIN_PROP.get());
  }

  public void setNumericTransformExpressionJoin(SumExpressionFragmentJoin value) {
    setFieldValue(NUMERICTRANSFORMEXPRESSIONJOIN_PROP.get(), value);
  }

  @Override
  public ExpressionFragment getNumericTransformExpression() {
    return _impl.getNumericTransformExpression();
  }

  @Override
  public void setNumericTransformExpression(ExpressionFragment expression) {
    _impl.setNumericTransformExpression(expression);
  }

  @Override
  public List<String> validateNumericTransformationExpression(RuleContextDefinitionProvider mergedContext) {
    return _gosuTextBuilder.validateNumericTransformationExpression(mergedContext);
  }
}
