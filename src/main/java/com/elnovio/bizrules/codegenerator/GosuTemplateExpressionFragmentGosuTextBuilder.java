/*
 * Wraps template text: the fragment is empty when that text is blank, and validation checks the
 * generated Gosu text as a template against the rule context. The expression type is always
 * STRING, and setExpressionType accepts only STRING.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Preconditions;
import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.GosuTemplateExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;
import gw.lang.reflect.java.JavaTypes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GosuTemplateExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<GosuTemplateExpressionFragment> {

  private final GosuTemplateExpressionFragment _fragment;

  public GosuTemplateExpressionFragmentGosuTextBuilder(GosuTemplateExpressionFragment fragment) {
    _fragment = fragment;
  }

  @Override
  public GosuTemplateExpressionFragment getBean() {
    return _fragment;
  }


  @Override
  protected GosuTextBuilder getInternal(GosuTemplateExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  @Override
  public boolean isEmpty() {
    // Whitespace-only template text counts as empty.
    return StringUtils.isBlank(_fragment.getTemplateText());
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    String codeText = getBean().getTemplateText();
    // Only null skips the visitor, so blank but non-null template text is still visited.
    if (codeText != null) {
      text.visit(getBean());
    }
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    if (isEmpty()) {
      // Blank templates report no errors and are never handed to the validator.
      return Collections.emptyList();
    }

    // Validates the generated Gosu text rather than the raw template text.
    String codeText = getGosuText();

    BizRulesValidator validator = BizRulesDependencies.getBizRulesValidator();
    return validator.validateRuleTemplate(codeText, ruleContextDefinitionProvider.get()).getErrors();
  }

  @Override
  public IType getExpressionType() {
    return JavaTypes.STRING();
  }

  @Override
  public void setExpressionType(IType type) {
    // Compared by identity with STRING; any other type throws IllegalArgumentException, and
    // nothing is stored.
    Preconditions.checkArgument(type == JavaTypes.STRING());
  }
}
