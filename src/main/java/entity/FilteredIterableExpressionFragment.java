package entity;

import com.elnovio._generated.entity.FilteredIterableExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.FilteredIterableExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.FilteredIterableExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.FilteredIterableExpressionFragmentImpl;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.ILinkPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

/**
 * An aggregate over the elements of a collection that meet the nested condition.
 */
public abstract class FilteredIterableExpressionFragment extends ConditionExpressionFragment
    implements FilteredIterableExpressionFragmentDomainMethods, FilteredIterableExpressionFragmentInternal {

  public static final EntityTypeReference<FilteredIterableExpressionFragment> TYPE =
      new EntityTypeReference<>(FilteredIterableExpressionFragment.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> ITERABLEEXPRESSIONJOIN_PROP =
      TYPE.link("IterableExpressionJoin", FilteredIterableExpressionFragmentJoin.class);

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  protected FilteredIterableExpressionFragment() {
    super();
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  protected FilteredIterableExpressionFragment(Bundle bundle) {
    super(bundle);
  }

  /** The delegate of the concrete fragment type. */
  @Override
  protected abstract FilteredIterableExpressionFragmentImpl<?> getExpressionFragmentImpl();

  /** The delegate of the concrete fragment type. */
  @Override
  protected abstract FilteredIterableExpressionFragmentGosuTextBuilder<?> getGosuTextBuilder();

  public FilteredIterableExpressionFragmentJoin getIterableExpressionJoin() {
    return (FilteredIterableExpressionFragmentJoin) getFieldValue(ITERABLEEXPRESSIONJOIN_PROP.get());
  }

  public void setIterableExpressionJoin(FilteredIterableExpressionFragmentJoin value) {
    setFieldValue(ITERABLEEXPRESSIONJOIN_PROP.get(), value);
  }

  @Override
  public ExpressionFragment getIterableExpression() {
    return getExpressionFragmentImpl().getIterableExpression();
  }

  @Override
  public void setIterableExpression(ExpressionFragment expressionFragment) {
    getExpressionFragmentImpl().setIterableExpression(expressionFragment);
  }

  @Override
  public List<String> validateIterableExpression(RuleContextDefinitionProvider topLevelContext) {
    return getGosuTextBuilder().validateIterableExpression(topLevelContext);
  }
}
