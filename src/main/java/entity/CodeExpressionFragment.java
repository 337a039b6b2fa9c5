package entity;

import com.elnovio._generated.entity.CodeExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.CodeExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.CodeExpressionFragmentImpl;

import gw.entity.IColumnPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * An expression written as Gosu code.
 */
public class CodeExpressionFragment extends ExpressionFragment implements CodeExpressionFragmentInternal {

  public static final EntityTypeReference<CodeExpressionFragment> TYPE =
      new EntityTypeReference<>(CodeExpressionFragment.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CODETEXT_PROP =
      TYPE.column("CodeText", String.class);

  private final CodeExpressionFragmentImpl _impl;
  private final CodeExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public CodeExpressionFragment() {
    super();
    _impl = new CodeExpressionFragmentImpl(this);
    _gosuTextBuilder = new CodeExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public CodeExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new CodeExpressionFragmentImpl(this);
    _gosuTextBuilder = new CodeExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected CodeExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected CodeExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public String getCodeText() {
    return (String) getFieldValue(CODETEXT_PROP.get());
  }

  public void setCodeText(String value) {
    setFieldValue(CODETEXT_PROP.get(), value);
  }
}
