package entity;

import com.elnovio.bizrules.codegenerator.DateExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.DateExpressionFragmentImpl;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A date value.
 */
public class DateExpressionFragment extends ExpressionFragment {

  public static final EntityTypeReference<DateExpressionFragment> TYPE =
      new EntityTypeReference<>(DateExpressionFragment.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DATEVALUE_PROP =
      TYPE.column("DateValue", java.util.Date.class);

  private final DateExpressionFragmentImpl _impl;
  private final DateExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public DateExpressionFragment() {
    super();
    _impl = new DateExpressionFragmentImpl(this);
    _gosuTextBuilder = new DateExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public DateExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new DateExpressionFragmentImpl(this);
    _gosuTextBuilder = new DateExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected DateExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected DateExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public java.util.Date getDateValue() {
    return (java.util.Date) getFieldValue(DATEVALUE_PROP.get());
  }

  public void setDateValue(java.util.Date value) {
    setFieldValue(DATEVALUE_PROP.get(), value);
  }
}
