/*
 * Handles a free-form code fragment: it is empty when its code text is blank, and validation
 * compiles that text against the rule context. validate checks dates first, then runs the rule
 * code validator and stores the compiled return type as the expression type, which
 * getListOrArrayElementType later relies on.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.compiler.BizRulesValidator;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CodeExpressionFragmentGosuTextBuilder extends GosuTextBuilderBase<CodeExpressionFragment> {

  @Override
  public CodeExpressionFragment getBean() {
    return _fragment;
  }

  @Override
  protected GosuTextBuilder getInternal(CodeExpressionFragment bean) {
    return InternalMethods.asExpressionFragmentInternal(bean);
  }

  private final CodeExpressionFragment _fragment;

  public CodeExpressionFragmentGosuTextBuilder(CodeExpressionFragment fragment) {
    _fragment = fragment;
  }

  @Override
  public boolean isEmpty() {
    return StringUtils.isBlank(_fragment.getCodeText());
  }

  @Override
  public void accept(RuleGraphVisitor text) {
    String codeText = _fragment.getCodeText();
    // Only null skips the visitor, so blank but non-null text is still visited, although isEmpty
    // reports it as empty.
    if (codeText != null) {
      text.visit(getBean());
    }
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    String codeText = _fragment.getCodeText();
    // Null or empty text has no errors; whitespace-only text still goes on to be validated.
    if (StringUtils.isEmpty(codeText)) {
      return Collections.emptyList();
    }

    // Date errors are returned alone, without compiling the code.
    List<String> dateErrors = validateDate(codeText);
    if (!dateErrors.isEmpty()) {
      return dateErrors;
    }

    BizRulesValidator.Result validationResult = BizRulesDependencies.getBizRulesValidator().validateRuleCode(codeText,
        ruleContextDefinitionProvider.get());

    // Stores the compiled return type so later type checks, such as validateType in the filtered
    // iterable builder, read it instead of compiling again.
    setExpressionType(validationResult.getParsedElement().getReturnType());

    return validationResult.getErrors();
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return getListOrArrayElementTypeBasedOnExpressionType();
  }
}
