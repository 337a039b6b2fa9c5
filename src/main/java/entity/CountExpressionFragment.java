package entity;

import com.elnovio.bizrules.codegenerator.CountExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.FilteredIterableExpressionFragmentImpl;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * The number of elements of a collection that meet the nested condition.
 */
public class CountExpressionFragment extends FilteredIterableExpressionFragment {

  public static final EntityTypeReference<CountExpressionFragment> TYPE =
      new EntityTypeReference<>(CountExpressionFragment.class);

  private final FilteredIterableExpressionFragmentImpl<CountExpressionFragment> _impl;
  private final CountExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public CountExpressionFragment() {
    super();
    _impl = new FilteredIterableExpressionFragmentImpl<>(this);
    _gosuTextBuilder = new CountExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public CountExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new FilteredIterableExpressionFragmentImpl<>(this);
    _gosuTextBuilder = new CountExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected FilteredIterableExpressionFragmentImpl<CountExpressionFragment> getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected CountExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }
}
