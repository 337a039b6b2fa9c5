package com.elnovio.bizrules.codegenerator;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.PropertyReferenceExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IEntityPropertyInfo;
import gw.entity.IEntityType;
import gw.entity.IQueryablePropertyInfo;
import gw.internal.gosu.parser.expressions.MemberAccess;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates Gosu text for a {@link entity.PropertyReferenceExpressionFragment}.
 */
public class PropertyReferenceExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<PropertyReferenceExpressionFragment> {
  // The delegated PropertyReferenceExpressionFragment.
  private final PropertyReferenceExpressionFragment _fragment;

  @Override
  public PropertyReferenceExpressionFragment getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(PropertyReferenceExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  /**
   * @param fragment the Elnovio Framework delegate part of this object
   */
  public PropertyReferenceExpressionFragmentGosuTextBuilder(PropertyReferenceExpressionFragment fragment) {
    _fragment = fragment;
  }

  /**
   * A PropertyReferenceExpressionFragment is empty if both
   * the root expression and the property name are blank.
   */
  @Override
  public boolean isEmpty() {
    // Only both parts blank count as empty. A root with no property name falls through to the
    // root-only error in validate.
    return StringUtils.isBlank(_fragment.getRootObjectExpression())
        && StringUtils.isBlank(_fragment.getPropertyName());
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    text.visit(_fragment);
  }

  /**
   * Performs all validation for {@link entity.PropertyReferenceExpressionFragment};
   * <ul>
   *   <li>If isEmpty, there are no errors.</li>
   *   <li>The full text expression of the fragment must compile</li>
   *   <li>The property name must not be blank</li>
   *   <li>The expression must be a member access</li>
   *   <li>The resolved property must be on an IEntityType</li>
   *   <li>The resolved property must be a IEntityPropertyInfo</li>
   * </ul>
   *
   * @param ruleContextDefinitionProvider Definition provider
   * @return A list of validation errors; empty if no errors.
   */
  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    if (isEmpty()) {
      return Collections.emptyList();
    }

    final BizRulesValidator.Result validationResults
        = BizRulesDependencies.getBizRulesValidator()
        .validateRuleCode(_fragment.getFullProperty(), ruleContextDefinitionProvider.get());

    // The expression type is set before the error check, so it follows the parse result even when
    // there are errors. getListOrArrayElementType reads it later.
    setExpressionType(validationResults.getParsedElement().getReturnType());

    if (validationResults.hasErrors()) {
      return validationResults.getErrors();
    }

    // A root-only expression that compiles still fails here.
    if (StringUtils.isBlank(_fragment.getPropertyName())) {
      return ImmutableList.of(DisplayKey.get("BizRules.Validation.PropertyReferenceExpression.OnlyRoot"));
    }

    if (!(validationResults.getParsedElement() instanceof MemberAccess)) {
      return ImmutableList.of(
          DisplayKey.get("BizRules.Validation.PropertyReferenceExpression.NonProperty", _fragment.getPropertyName()));
    }

    MemberAccess memberAccess = (MemberAccess) validationResults.getParsedElement();
    // The property info is stored on the fragment before the entity checks, so it stays set even
    // when a later check fails.
    InternalMethods.asPropertyReferenceExpressionFragmentInternal(_fragment)
        .setPropertyInfo(memberAccess.getCompileTimePropertyInfo());

    final IType rootExprType = memberAccess.getRootExpression().getType();

    if (!(rootExprType instanceof IEntityType)) {
      return ImmutableList.of(
          DisplayKey.get("BizRules.Validation.PropertyReferenceExpression.NonEntityRoot", memberAccess.getRootExpression().toString(), rootExprType.getRelativeName()));
    }
    final IEntityType entityType = (IEntityType) rootExprType;
    final IQueryablePropertyInfo propInfo = entityType.getTypeInfo_Entity().getProperty(_fragment.getPropertyName());

    // A null result from the lookup by name also fails this check and gives the non-DB-backed
    // error.
    if (!(propInfo instanceof IEntityPropertyInfo)) {
      return ImmutableList.of(
          DisplayKey.get("BizRules.Validation.PropertyReferenceExpression.NonDBBacked", _fragment.getPropertyName()));
    }

    return Collections.emptyList();
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // This stays null until validate has set the expression type.
    return getListOrArrayElementTypeBasedOnExpressionType();
  }
}
