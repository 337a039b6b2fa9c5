package entity;

import com.elnovio.bizrules.codegenerator.ContainsExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.ConditionExpressionFragmentImpl;

import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * Whether a collection contains an element that meets the nested condition.
 */
public class ContainsExpressionFragment extends ConditionExpressionFragment {

  public static final EntityTypeReference<ContainsExpressionFragment> TYPE =
      new EntityTypeReference<>(ContainsExpressionFragment.class);

  private final ConditionExpressionFragmentImpl<ContainsExpressionFragment> _impl;
  private final ContainsExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public ContainsExpressionFragment() {
    super();
    _impl = new ConditionExpressionFragmentImpl<>(this);
    _gosuTextBuilder = new ContainsExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public ContainsExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new ConditionExpressionFragmentImpl<>(this);
    _gosuTextBuilder = new ContainsExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected ConditionExpressionFragmentImpl<ContainsExpressionFragment> getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected ContainsExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }
}
