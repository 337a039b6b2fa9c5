/*
 * Keeps a property reference fragment made of a root object expression and a property name, plus a
 * denormalized full property string built from them. Every setter here that changes either part
 * recomputes that string, and so do the insert and update hooks. An IPropertyInfo can be attached
 * through the internal setter. It is held only in this object's field, and merge and equalsTo
 * ignore it.
 */
package com.elnovio.bizrules.domain;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ExpressionFragment;
import entity.PropertyReferenceExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IPropertyInfo;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PropertyReferenceExpressionFragmentImpl extends ExpressionFragmentImpl<PropertyReferenceExpressionFragment> implements
        PropertyReferenceExpressionFragmentDomainMethods, PropertyReferenceExpressionFragmentInternalMethods {

  private IPropertyInfo _property;

  public PropertyReferenceExpressionFragmentImpl(PropertyReferenceExpressionFragment owner) {
    super(owner);
  }

  @Override
  public void renameSymbol(RuleContextDefinitionProvider ctx, String oldSymbol, String newSymbol, boolean renameTriggeredBySelf) {
    // Only the root object expression is rewritten and the property name stays as is. The setter
    // then refreshes the full property.
    setRootObjectExpressionAndDenorm(replaceSymbol(ctx, getOwner().getRootObjectExpression(), oldSymbol, newSymbol, PARSE_TEXT_OPERATION));
  }

  @Override
  public void merge(PropertyReferenceExpressionFragment other) {
    // Going through the AndDenorm setters keeps the full property in step, while
    // generateOriginalValue is copied directly.
    setRootObjectExpressionAndDenorm(other.getRootObjectExpression());
    setPropertyNameAndDenorm(other.getPropertyName());
    getOwner().setGenerateOriginalValue(other.isGenerateOriginalValue());
  }

  @Override
  public void setRootObjectExpressionAndDenorm(String rootObjectExpression) {
    // The field is written before the recompute, because updateFullPropertyDenorm reads the stored
    // values.
    getOwner().setFieldValue(PropertyReferenceExpressionFragment.ROOTOBJECTEXPRESSION_PROP.get(), rootObjectExpression);
    updateFullPropertyDenorm();
  }

  @Override
  public void setPropertyNameAndDenorm(String propertyName) {
    getOwner().setFieldValue(PropertyReferenceExpressionFragment.PROPERTYNAME_PROP.get(), propertyName);
    updateFullPropertyDenorm();
  }

  @Override
  public void setPropertyInfo(IPropertyInfo property) {
    _property = property;
  }

  @Override
  public IPropertyInfo getPropertyInfo() {
    return _property;
  }

  @Override
  public void beforeInsert() {
    // Recomputed before the base hook runs, so the base hook sees the current full property.
    updateFullPropertyDenorm();
    super.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    updateFullPropertyDenorm();
    super.beforeUpdate();
  }

  @Override
  public String getFullProperty() {
    // Filled lazily when never set. The recompute always stores a non-null string, possibly empty,
    // so a later call finds it set.
    if (getOwner().getFullPropertyDenorm() == null) {
      updateFullPropertyDenorm();
    }
    return getOwner().getFullPropertyDenorm();
  }

  @Override
  public boolean equalsTo(ExpressionFragment other) {
    if (!(other instanceof PropertyReferenceExpressionFragment)) {
      return false;
    }
    PropertyReferenceExpressionFragment o = (PropertyReferenceExpressionFragment) other;
    // Reads the stored denormalized column directly rather than getFullProperty, so nothing is
    // recomputed here. A null or non-property-reference other gives false.
    return Objects.equals(getOwner().getRootObjectExpression(), o.getRootObjectExpression())
            && Objects.equals(getOwner().getPropertyName(), o.getPropertyName())
            && Objects.equals(getOwner().getFullPropertyDenorm(), o.getFullPropertyDenorm())
            && Objects.equals(getOwner().isGenerateOriginalValue(), o.isGenerateOriginalValue());
  }

  /**
   * The root is appended only when not blank (null, empty or whitespace), and the dot and name
   * only after a root. Root policy with name Number gives policy.Number. Root policy with a blank
   * name gives policy. A blank root gives an empty string whatever the name.
   */
  private void updateFullPropertyDenorm() {
    StringBuilder fullPropertyDenorm = new StringBuilder();
    if (!StringUtils.isBlank(getOwner().getRootObjectExpression())) {
      fullPropertyDenorm.append(getOwner().getRootObjectExpression());
      if (!StringUtils.isBlank(getOwner().getPropertyName())) {
        fullPropertyDenorm.append(".").append(getOwner().getPropertyName());
      }
    }
    InternalMethods.asPropertyReferenceExpressionFragmentInternal(getOwner()).setFullPropertyDenorm(fullPropertyDenorm.toString());
  }
}
