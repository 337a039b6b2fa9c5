/*
 * Models an expression fragment whose elements are join rows, each pointing at one element
 * expression, plus a GenerateArray flag. The overrides of getExpressionFragmentImpl and
 * getGosuTextBuilder give the base class this subtype's own helpers, which either constructor
 * builds once per bean and registers with delegates. The ordered element views come from the
 * domain helper, while getElements reads the persisted array as stored.
 */
package entity;

import com.elnovio._generated.entity.ListExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.ListExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.ListExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.ListExpressionFragmentImpl;

import gw.entity.IArrayPropertyInfo;
import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

/**
 * A list of expressions.
 */
public class ListExpressionFragment extends ExpressionFragment implements ListExpressionFragmentDomainMethods,
    ListExpressionFragmentInternal {

  public static final EntityTypeReference<ListExpressionFragment> TYPE =
      new EntityTypeReference<>(ListExpressionFragment.class);
  /**
   * Typed as Boolean rather than boolean, so isGenerateArray returns an object that callers must
   * not unbox without allowing for null.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GENERATEARRAY_PROP =
      TYPE.column("GenerateArray", Boolean.class);
  /**
   * The third argument names the ListExpressionFragment link on ListExpressionFragmentJoin, which
   * is what ties each join row to this list.
   */
  public static final EntityPropertyInfoReference<IArrayPropertyInfo> ELEMENTS_PROP =
      TYPE.array("Elements", ListExpressionFragmentJoin.class, "ListExpressionFragment");

  private final ListExpressionFragmentImpl _impl;
  private final ListExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public ListExpressionFragment() {
    super();
    _impl = new ListExpressionFragmentImpl(this);
    _gosuTextBuilder = new ListExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public ListExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new ListExpressionFragmentImpl(this);
    _gosuTextBuilder = new ListExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /**
   * The covariant return type narrows the base declaration to this subtype's helper, so callers
   * get it without a cast.
   */
  @Override
  protected ListExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected ListExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public Boolean isGenerateArray() {
    return (Boolean) getFieldValue(GENERATEARRAY_PROP.get());
  }

  public void setGenerateArray(Boolean value) {
    setFieldValue(GENERATEARRAY_PROP.get(), value);
  }

  /**
   * Returns the raw array from the bean, and this method imposes no order on it; use
   * getOrderedJoinElements or getOrderedElements when position matters.
   */
  public ListExpressionFragmentJoin[] getElements() {
    return getArray(ELEMENTS_PROP.get());
  }

  @Override
  public List<ListExpressionFragmentJoin> getOrderedJoinElements() {
    return _impl.getOrderedJoinElements();
  }

  /**
   * Returns the element expressions themselves rather than the join rows that hold their
   * positions.
   */
  @Override
  public List<ExpressionFragment> getOrderedElements() {
    return _impl.getOrderedElements();
  }
}
