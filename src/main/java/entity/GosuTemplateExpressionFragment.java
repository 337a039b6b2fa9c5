package entity;

import com.elnovio.bizrules.codegenerator.GosuTemplateExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.GosuTemplateExpressionFragmentImpl;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A Gosu template text.
 */
public class GosuTemplateExpressionFragment extends ExpressionFragment {

  public static final EntityTypeReference<GosuTemplateExpressionFragment> TYPE =
      new EntityTypeReference<>(GosuTemplateExpressionFragment.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> TEMPLATETEXT_PROP =
      TYPE.column("TemplateText", String.class);

  private final GosuTemplateExpressionFragmentImpl _impl;
  private final GosuTemplateExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public GosuTemplateExpressionFragment() {
    super();
    _impl = new GosuTemplateExpressionFragmentImpl(this);
    _gosuTextBuilder = new GosuTemplateExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public GosuTemplateExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new GosuTemplateExpressionFragmentImpl(this);
    _gosuTextBuilder = new GosuTemplateExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected GosuTemplateExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected GosuTemplateExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public String getTemplateText() {
    return (String) getFieldValue(TEMPLATETEXT_PROP.get());
  }

  public void setTemplateText(String value) {
    setFieldValue(TEMPLATETEXT_PROP.get(), value);
  }
}
