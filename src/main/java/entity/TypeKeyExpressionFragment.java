/*
 * Persists a single typekey value as two string columns, the typelist name and the key code. The
 * raw columns are read and written through field-value accessors. The typed views, the typelist
 * and the TypeKey, are reached through a domain helper rather than by the callers reading the
 * columns. A separate builder produces the fragment's code text. Each constructor builds both
 * helpers per instance and registers them with delegates.
 */
package entity;

import com.elnovio.bizrules.codegenerator.TypeKeyExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.TypeKeyExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.TypeKeyExpressionFragmentImpl;

import gw.entity.IColumnPropertyInfo;
import gw.entity.ITypeList;
import gw.entity.TypeKey;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A typekey value, named by its typelist and code.
 */
public class TypeKeyExpressionFragment extends ExpressionFragment implements TypeKeyExpressionFragmentDomainMethods {

  public static final EntityTypeReference<TypeKeyExpressionFragment> TYPE =
      new EntityTypeReference<>(TypeKeyExpressionFragment.class);
  /**
   * Both columns are plain strings. Nothing in this class checks that ListName names a typelist or
   * that Code is a key of it.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> LISTNAME_PROP =
      TYPE.column("ListName", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> CODE_PROP =
      TYPE.column("Code", String.class);

  private final TypeKeyExpressionFragmentImpl _impl;
  private final TypeKeyExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public TypeKeyExpressionFragment() {
    super();
    _impl = new TypeKeyExpressionFragmentImpl(this);
    _gosuTextBuilder = new TypeKeyExpressionFragmentGosuTextBuilder(this);
    // Both constructors register the same helpers, so a bundle-loaded bean gets the same typed
    // accessors.
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public TypeKeyExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new TypeKeyExpressionFragmentImpl(this);
    _gosuTextBuilder = new TypeKeyExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  @Override
  protected TypeKeyExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected TypeKeyExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public String getListName() {
    return (String) getFieldValue(LISTNAME_PROP.get());
  }

  public void setListName(String value) {
    setFieldValue(LISTNAME_PROP.get(), value);
  }

  public String getCode() {
    return (String) getFieldValue(CODE_PROP.get());
  }

  public void setCode(String value) {
    setFieldValue(CODE_PROP.get(), value);
  }

  @Override
  public ITypeList getTypeList() {
    // The typelist comes from the domain helper, not from the ListName string directly.
    return _impl.getTypeList();
  }

  @Override
  public TypeKey getTypeKeyValue() {
    // A fragment parsed from the quoted text "Approved" under a RuleStatus constraint returns
    // RuleStatus.TC_APPROVED here.
    return _impl.getTypeKeyValue();
  }

  @Override
  public void setTypeKeyValue(TypeKey typeKey) {
    // Setting the typed value goes through the helper instead of writing ListName and Code here.
    _impl.setTypeKeyValue(typeKey);
  }
}
