package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.autocomplete.GWLocaleDateTester;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.bizrules.validator.BizRulesTypeUtils;
import com.elnovio.commons.metadata.MetadataDependencies;
import com.elnovio.pl.system.bundle.NeverPersistedBundle;

import entity.ConditionExpressionFragment;
import entity.KeyableBean;

import gw.api.locale.DisplayKey;
import gw.api.profiler.Profiler;
import gw.api.profiler.ProfilerFrame;
import gw.api.profiler.ProfilerTag;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for {@code GosuTextBuilder} implementations.
 */
abstract class GosuTextBuilderBase<T extends KeyableBean> implements GosuTextBuilder<T> {
  /**
   * When not null, this value replaces the bundle's own read-only check in isBundleReadOnly. Null
   * means the real bundle decides.
   */
  static Boolean TEST_OVERRIDE_IS_READONLY_BUNDLE = null;
  private static final ProfilerTag DEEP_VALIDATE_RULE_TAG = new ProfilerTag("BizRuleDeepValidate");
  private IType _type;

  @Override
  public final String getGosuText() {
    // All four text getters build a new visitor, walk this builder with accept and return what the
    // visitor collected. Their output therefore always follows the same accept logic.
    RuleGosuTextBuilder gosuText = new RuleGosuTextBuilder();
    this.accept(gosuText);
    return gosuText.toString();
  }

  @Override
  public final String getDisplayText() {
    RuleDisplayTextBuilder displayText = new RuleDisplayTextBuilder();
    this.accept(displayText);
    return displayText.toString();
  }

  @Override
  public final String getFormattedDisplayText() {
    RuleFormattedDisplayTextBuilder displayText = new RuleFormattedDisplayTextBuilder();
    this.accept(displayText);
    return displayText.toString();
  }

  @Override
  public final String getHtmlText(ConditionExpressionFragment highlightedExpressionScope) {
    RuleHtmlPrettyTextBuilder htmlText;
    htmlText = new RuleHtmlPrettyTextBuilder(highlightedExpressionScope);
    this.accept(htmlText);
    return htmlText.toString();
  }

  /**
   * Returns the internal builder for the given bean.
   */
  protected abstract GosuTextBuilder getInternal(T bean);

  /**
   * Performs a deep validation of this builder's bean by walking it with a {@link RuleIsValidGraphVisitor}.
   * <p>
   * If the bean's bundle is read-only, the bean is first added to a {@link NeverPersistedBundle}
   * and the validation runs against that copy.
   */
  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    try (ProfilerFrame ignored = Profiler.push(DEEP_VALIDATE_RULE_TAG)) {
      GosuTextBuilder gosuTextBuilderBase = this;

      // A read-only bundle cannot take changes. The bean is added to a NeverPersistedBundle
      // instead, and the walk runs on the builder that getInternal returns for that bean.
      if (isBundleReadOnly()) {
        T newBean = (T) (new NeverPersistedBundle()).add(getBean());

        gosuTextBuilderBase = getInternal(newBean);
      }

      final RuleIsValidGraphVisitor validator = new RuleIsValidGraphVisitor(ruleContextDefinitionProvider);
      // The visitor walks whichever builder was chosen above: this one, or the one for the bean in
      // the NeverPersistedBundle.
      gosuTextBuilderBase.accept(validator);
      return validator.getLastValidationErrorsEncountered();
    }
  }

  private boolean isBundleReadOnly() {
    if (TEST_OVERRIDE_IS_READONLY_BUNDLE != null) {
      return TEST_OVERRIDE_IS_READONLY_BUNDLE;
    }
    return getBean().getBundle().isReadOnly();
  }

  /**
   * This method is used to validate the raw Gosu text that is generated from
   * {@link GosuTextBuilderBase#getGosuText()}.
   *
   * @param ruleContextDefinitionProvider a provider to retrieve the compilation context
   */
  protected List<String> validateGeneratedCode(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // An empty builder produces no errors and is never compiled.
    if (isEmpty()) {
      return Collections.emptyList();
    }
    String gosuText = getGosuText();
    return BizRulesDependencies.getBizRulesValidator().validateGosuCode(gosuText, ruleContextDefinitionProvider.get());
  }

  /**
   * This method does validations for ambiguous dates for any input expression.
   *
   * @param shouldCheckIncompleteDate true if an error should be reported when no date format matches
   * @return A list of all the error message derived from the validations.
   */
  protected List<String> validateDate(boolean shouldCheckIncompleteDate, String codeText) {
    final List<String> dateErrors = new ArrayList<>();
    final List<String> dateFormats = new ArrayList<>();
    final List<Boolean> matched = new ArrayList<>();

    final GWLocaleDateTester dateTester = GWLocaleDateTester.getGWLocaleDateTester(MetadataDependencies.getCurrentLocaleProvider().getCurrentLocale(), true);
    dateTester.attemptToParseDate(codeText, (result) -> {
      // Every format tried is recorded, so the incomplete-date message can list them all.
      dateFormats.add(result.getFormat().toPattern());
      // Text that matches a format's pattern but does not parse is reported as almost a date in
      // that format.
      if (result.isRegexMatched() && result.getParsedDate() == null) {
        dateErrors.add(DisplayKey.get("BizRules.Validation.DateExpression.AlmostADate", result.getFormat().toPattern()));
        return true;
      }
      if (result.isRegexMatched() && result.getParsedDate() != null) {
        matched.add(true);
      }
      return false;
    });

    // A missing full match is an error only when shouldCheckIncompleteDate is set. The message
    // joins every tried pattern with "| ", so two formats give "p1| p2".
    if (shouldCheckIncompleteDate) {
      if (matched.size() == 0) {
        dateErrors.add(DisplayKey.get("BizRules.Validation.Lookup.DateExpressions", StringUtils.join(dateFormats, "| ")));
      }
    }

    return dateErrors;
  }

  /**
   * Same check without the incomplete-date error, so only almost-a-date problems are reported.
   */
  protected List<String> validateDate(String codeText) {
    return validateDate(false, codeText);
  }

  @Override
  public IType getExpressionType() {
    return _type;
  }

  @Override
  public void setExpressionType(IType type) {
    _type = type;
  }

  @Override
  public IType getListOrArrayElementType(
      RuleContextDefinitionProvider ruleContext) { // This is overridden inside the Collection fragment to normalize the type
    return null;
  }

  /**
   * Returns null while the expression type is unset or is not a collection or array.
   */
  protected IType getListOrArrayElementTypeBasedOnExpressionType() {
    if(getExpressionType() == null) {
      return null;
    }

    if(!BizRulesTypeUtils.isCollectionOrArray(getExpressionType())) {
      return null;
    }

    return BizRulesTypeUtils.getCollectionOrArrayElementType(getExpressionType());
  }

  /**
   * Every builder of this base counts as empty for validation unless a subclass overrides this.
   */
  @Override
  public boolean countsAsEmptyForValidation() {
    return true;
  }
}
