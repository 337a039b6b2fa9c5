/*
 * Stores a property reference as a root object expression and a property name, plus a
 * FullPropertyDenorm column and a GenerateOriginalValue flag, all read through static property
 * references built from TYPE. This class has no plain setters for the root and the property name.
 * They change only through the domain helper's setRootObjectExpressionAndDenorm and
 * setPropertyNameAndDenorm, and the same helper also answers getFullProperty and the IPropertyInfo
 * accessors. Text generation is reached through the protected getGosuTextBuilder override.
 */
package entity;

import com.elnovio._generated.entity.PropertyReferenceExpressionFragmentInternal;
import com.elnovio.bizrules.codegenerator.PropertyReferenceExpressionFragmentGosuTextBuilder;
import com.elnovio.bizrules.domain.PropertyReferenceExpressionFragmentDomainMethods;
import com.elnovio.bizrules.domain.PropertyReferenceExpressionFragmentImpl;

import gw.entity.IColumnPropertyInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

/**
 * A reference to a property of a root object expression.
 */
public class PropertyReferenceExpressionFragment extends ExpressionFragment
    implements PropertyReferenceExpressionFragmentDomainMethods, PropertyReferenceExpressionFragmentInternal {

  public static final EntityTypeReference<PropertyReferenceExpressionFragment> TYPE =
      new EntityTypeReference<>(PropertyReferenceExpressionFragment.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ROOTOBJECTEXPRESSION_PROP =
      TYPE.column("RootObjectExpression", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> PROPERTYNAME_PROP =
      TYPE.column("PropertyName", String.class);
  /**
   * Unlike the two columns beside it, this one has its own plain setter below, so code that writes
   * it directly bypasses the paired setters.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> FULLPROPERTYDENORM_PROP =
      TYPE.column("FullPropertyDenorm", String.class);
  /**
   * Typed as Boolean rather than boolean, so the getter may return null as well as true or false.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> GENERATEORIGINALVALUE_PROP =
      TYPE.column("GenerateOriginalValue", Boolean.class);

  /**
   * Built once per bean in each constructor and never reassigned, since the field is final.
   */
  private final PropertyReferenceExpressionFragmentImpl _impl;
  private final PropertyReferenceExpressionFragmentGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public PropertyReferenceExpressionFragment() {
    super();
    _impl = new PropertyReferenceExpressionFragmentImpl(this);
    _gosuTextBuilder = new PropertyReferenceExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public PropertyReferenceExpressionFragment(Bundle bundle) {
    super(bundle);
    _impl = new PropertyReferenceExpressionFragmentImpl(this);
    _gosuTextBuilder = new PropertyReferenceExpressionFragmentGosuTextBuilder(this);
    delegates(_impl, _gosuTextBuilder);
  }

  /**
   * The covariant return type narrows the base declaration to this subtype's helper.
   */
  @Override
  protected PropertyReferenceExpressionFragmentImpl getExpressionFragmentImpl() {
    return _impl;
  }

  @Override
  protected PropertyReferenceExpressionFragmentGosuTextBuilder getGosuTextBuilder() {
    return _gosuTextBuilder;
  }

  public String getRootObjectExpression() {
    return (String) getFieldValue(ROOTOBJECTEXPRESSION_PROP.get());
  }

  public String getPropertyName() {
    return (String) getFieldValue(PROPERTYNAME_PROP.get());
  }

  /**
   * Reads the stored column; getFullProperty below is a separate call, answered by the domain
   * helper.
   */
  public String getFullPropertyDenorm() {
    return (String) getFieldValue(FULLPROPERTYDENORM_PROP.get());
  }

  public void setFullPropertyDenorm(String value) {
    setFieldValue(FULLPROPERTYDENORM_PROP.get(), value);
  }

  public Boolean isGenerateOriginalValue() {
    return (Boolean) getFieldValue(GENERATEORIGINALVALUE_PROP.get());
  }

  public void setGenerateOriginalValue(Boolean value) {
    setFieldValue(GENERATEORIGINALVALUE_PROP.get(), value);
  }

  /**
   * This and setPropertyNameAndDenorm are the only paths this class offers for changing the two
   * columns, since neither has a plain setter.
   */
  @Override
  public void setRootObjectExpressionAndDenorm(String rootObjectExpression) {
    _impl.setRootObjectExpressionAndDenorm(rootObjectExpression);
  }

  @Override
  public void setPropertyNameAndDenorm(String propertyName) {
    _impl.setPropertyNameAndDenorm(propertyName);
  }

  @Override
  public String getFullProperty() {
    return _impl.getFullProperty();
  }

  /**
   * getPropertyInfo and setPropertyInfo work with a reflective IPropertyInfo rather than the
   * stored strings, and the domain helper answers both.
   */
  @Override
  public IPropertyInfo getPropertyInfo() {
    return _impl.getPropertyInfo();
  }

  @Override
  public void setPropertyInfo(IPropertyInfo property) {
    _impl.setPropertyInfo(property);
  }
}
