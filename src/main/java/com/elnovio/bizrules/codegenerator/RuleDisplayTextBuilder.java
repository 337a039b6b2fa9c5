/*
 * Renders a rule expression tree as human-readable text by overriding the visit and append hooks
 * of RuleTextBuilderBase, writing into the inherited _stringBuilder. Contains, sum and count
 * fragments all go through appendNestedCondition. It builds a DisplayKey name from the fragment's
 * class name plus variant suffixes, writes the localized prefix, then visits the inner
 * RuleCondition between the beginNestedCondition and endNestedCondition hooks. Typekeys, dates,
 * operators and parentheses are written in display form. OPERATION_APPENDERS pairs rule operators
 * with appenders that place operands around the operator's display name. The protected hooks let a
 * subclass change spacing and layout without touching the key logic.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.annotations.VisibleForTesting;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.ConditionExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.SumExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.pcf.LookupExpressionFragmentUIConfig;
import gw.config.CommonServices;
import gw.entity.TypeKey;
import gw.i18n.DateTimeFormat;
import gw.lang.parser.ICoercionManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;
import typekey.RuleConditionType;
import typekey.RuleOperator;

/**
 * This class generates the human-readable rule text that's shown in the UI.
 * Typekeys are rendered by their display string rather than their code, and
 * nested conditions are rendered through localized display keys.
 */
class RuleDisplayTextBuilder extends RuleTextBuilderBase<RuleDisplayTextBuilder>
{
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;
  private final static String TAB = "\t";
  /**
   * Formats dates and times in append(Date); supplied by the constructor so tests can inject their
   * own.
   */
  private final ICoercionManager _coercionManager;

  public RuleDisplayTextBuilder() {
    this(CommonServices.getCoercionManager());
  }

  @VisibleForTesting
  public RuleDisplayTextBuilder(ICoercionManager coercionManager) {
    _coercionManager = coercionManager;
  }

  @Override
  public RuleDisplayTextBuilder visit(ContainsExpressionFragment fragment) {
    // With an in-command parameter only the inner condition is rendered, with no localized prefix;
    // otherwise the full phrasing is used, allowing the empty-unknown and vowel key variants but
    // no brackets.
    if (fragment.getInCommandParameter() != null) {
      return visit(fragment.getRuleCondition());
    }
    return appendNestedCondition(fragment, true, true, false);
  }

  @Override
  public RuleDisplayTextBuilder visit(SumExpressionFragment fragment) {
    // Extra key arguments follow the symbol in this order: numeric transform text, then iterable
    // text. Either may be null when that expression is absent. Brackets are added only when there
    // is no in-command parameter.
    return appendNestedCondition(fragment, false, false, fragment.getInCommandParameter() == null, getNumericTransformDisplay(fragment), getIterableDisplay(fragment));
  }

  @Override
  public RuleDisplayTextBuilder visit(CountExpressionFragment fragment) {
    return appendNestedCondition(fragment, false, false, fragment.getInCommandParameter() == null, getIterableDisplay(fragment));
  }

  /**
   * Returns null rather than empty text when no iterable is set, and that null is passed on as a
   * DisplayKey argument.
   */
  private String getIterableDisplay(FilteredIterableExpressionFragment fragment) {
    ExpressionFragment iterable = fragment.getIterableExpression();
    return iterable == null ? null : InternalMethods.asExpressionFragmentInternal(iterable).getDisplayText();
  }

  private String getNumericTransformDisplay(SumExpressionFragment fragment) {
    ExpressionFragment numericTransform = fragment.getNumericTransformExpression();
    return numericTransform == null ? null : InternalMethods.asExpressionFragmentInternal(numericTransform).getDisplayText();
  }


  /**
   * Builds the key as "BizRules.<SimpleClassName>.FullDisplay" plus suffixes in a fixed order:
   * UnknownElementType, then Empty or AlwaysTrue, then Vowel, then EmptyCondition. Example: a
   * non-empty CountExpressionFragment with symbol "x", a normal type and a non-empty inner
   * condition uses "BizRules.CountExpressionFragment.FullDisplay" with arguments ["x",
   * iterableText], followed by a space and the rendered inner condition. Returns without output
   * for a null fragment.
   */
  private RuleDisplayTextBuilder appendNestedCondition(ConditionExpressionFragment condition, boolean supportsEmptyUnknown, boolean supportsVowelElement, boolean addSquareBrackets, String... additionalArgs) {
    if (condition == null) {
      return this;
    }

    String additionalSymbol = condition.getAdditionalSymbolName();
    boolean isUnknownElementType = additionalSymbol == null;
    boolean isEmpty = InternalMethods.asExpressionFragmentInternal(condition).isEmpty();
    boolean alwaysTrue = condition.getRuleCondition().getType() == RuleConditionType.TC_ALWAYSTRUE;

    String prefixDisplayKey = "BizRules." + condition.getClass().getSimpleName() + ".FullDisplay";
    String[] prefixDisplayArgs;

    // A null symbol selects the UnknownElementType key, whose arguments omit the symbol. An empty
    // fragment only takes that path when supportsEmptyUnknown is set; otherwise it falls to the
    // else branch, which puts the symbol (null here) first so placeholder positions match the
    // normal key.
    if (isUnknownElementType && (!isEmpty || supportsEmptyUnknown)) {
      prefixDisplayKey += ".UnknownElementType";
      prefixDisplayArgs = additionalArgs;
    } else {
      prefixDisplayArgs = ArrayUtils.addAll(new String[]{additionalSymbol}, additionalArgs);
    }

    // Every argument passes through the overridable hook, which returns it unchanged in this
    // class.
    String[] symbolTexts = Arrays.stream(prefixDisplayArgs).map(this::getSymbolTextForDisplayKeyReplacement).toArray(String[]::new);

    // Empty is checked first, so an empty fragment never gets the AlwaysTrue suffix even if its
    // condition type is always-true.
    if (isEmpty) {
      prefixDisplayKey += ".Empty";
    } else if (alwaysTrue) {
      prefixDisplayKey += ".AlwaysTrue";
    }

    // The vowel variant is tested on the symbol itself, not on the converted symbol texts.
    if (!alwaysTrue && supportsVowelElement) {
      prefixDisplayKey += BizRulesVowelUtil.startsWithVowel(additionalSymbol) ? ".Vowel" : "";
    }

    boolean emptyCondition = InternalMethods.asRuleConditionInternal(condition.getRuleCondition()).isEmpty();
    // EmptyCondition is added only when neither Empty nor AlwaysTrue applied, so at most one of
    // these three suffixes appears.
    prefixDisplayKey += emptyCondition && !isEmpty && !alwaysTrue ? ".EmptyCondition" : "";
    // The expression hooks enclose the brackets and the whole phrase, while the condition hooks
    // below enclose only the inner condition; both expression hooks are no-ops here.
    beginNestedExpression(condition);
    if (addSquareBrackets) {
      append("[");
    }

    // The localized prefix goes through appendUnescaped, unlike the brackets and spaces, which use
    // plain append.
    appendUnescaped(DisplayKey.get(prefixDisplayKey, symbolTexts));
    // An empty or always-true inner condition is already described by the chosen key variant, so
    // it is not visited again.
    if (!emptyCondition && !alwaysTrue) {
      beginNestedCondition(condition.getRuleCondition());
      visit(condition.getRuleCondition());
      endNestedCondition(condition.getRuleCondition());
    }
    if (addSquareBrackets) {
      append("]");
    }
    endNestedExpression(condition);

    return this;
  }

  protected String getSymbolTextForDisplayKeyReplacement(String symbol) {
    return symbol;
  }

  @Override
  public RuleDisplayTextBuilder visit(ListExpressionFragment fragment) {
    appendListElements(fragment);

    return this;
  }

  @Override
  protected RuleDisplayTextBuilder append(LookupExpressionFragment fragment) {
    // Lookups render the UI configuration's display text, not the raw lookup expression.
    append(new LookupExpressionFragmentUIConfig(fragment).getDisplayText());
    return this;
  }

  @Override
  protected RuleDisplayTextBuilder append(TypeKey typeKey) {
    // Writes the typekey's display string, not its code, straight into the buffer.
    this._stringBuilder.append(TypeKeyExpressionFragmentGosuTextBuilder.getTypeKeyDisplayString(typeKey));

    return this;
  }

  @Override
  protected RuleDisplayTextBuilder append(Date date) {
    // Both parts use the SHORT format name. A value at exactly 00:00:00.000 shows only the date;
    // 14:30 on the same day also shows the short time.
    _stringBuilder.append(this._coercionManager.formatDate(date, DateTimeFormat.SHORT.name()));
    if (!isMidnight(date)) {
      _stringBuilder.append(" ").append(_coercionManager.formatTime(date, DateTimeFormat.SHORT.name()));
    }
    return this;
  }

  private boolean isMidnight(Date date) {
    // Calendar.getInstance() uses the JVM default time zone, so whether a date counts as midnight
    // depends on that zone.
    Calendar myCal = Calendar.getInstance();
    myCal.setTime(date);
    return myCal.get(Calendar.HOUR_OF_DAY) == 0
            && myCal.get(Calendar.MINUTE) == 0
            && myCal.get(Calendar.SECOND) == 0
            && myCal.get(Calendar.MILLISECOND) == 0;
  }

  protected RuleDisplayTextBuilder append(RuleOperator operator) {
    // Shows the operator's display name; the Gosu builder uses symbols instead.
    _stringBuilder.append(operator.getDisplayName());
    return this;
  }

  @Override
  protected RuleDisplayTextBuilder append(RuleBooleanOperator booleanOperator) {
    // Boolean connectors show the typekey code, not a display name, padded by one space on each
    // side.
    append(" ");
    _stringBuilder.append(booleanOperator.getCode());
    append(" ");
    return this;
  }

  @Override
  protected void appendLeftParens(Parentheses leftParens) {
    // The priority is used as the repeat count, so priority 2 writes "((" and priority 0 writes
    // nothing; a negative priority would make String.repeat throw IllegalArgumentException.
    _stringBuilder.append("(".repeat(leftParens.getPriority()));
  }

  @Override
  protected void appendRightParens(Parentheses rightParens) {
    _stringBuilder.append(")".repeat(rightParens.getPriority()));
  }

  protected void beginNestedExpression(ConditionExpressionFragment expression) {
  }

  protected void endNestedExpression(ConditionExpressionFragment expression) {
  }

  /**
   * By default the inner condition follows the prefix text after a single space on the same line.
   */
  protected void beginNestedCondition(RuleCondition condition) {
    append(" ");
  }

  protected void endNestedCondition(RuleCondition condition) {
  }

  @Override
  protected OperationAppender[] getOperationAppenders() {
    return OPERATION_APPENDERS;
  }

  /**
   * Counts only ordered non-empty lines. Returns true for two or more lines, or for one line whose
   * left or right operand is itself a nested condition fragment; returns false when there are no
   * lines. The formatted subclass uses this to decide whether a nested condition gets its own
   * indented lines.
   */
  protected boolean hasMoreThanOneLineOrOneLineWithNestedCondition(RuleCondition condition) {
    List<RuleConditionLine> orderedLines = condition.getOrderedNonEmptyRuleConditionLines();

    if (orderedLines.size() > 1) {
      return true;
    } else if (orderedLines.size() == 1) {
      RuleConditionLine singleLine = orderedLines.get(0);
      return singleLine.getLeftOperand() instanceof ConditionExpressionFragment
              || singleLine.getRightOperand() instanceof ConditionExpressionFragment;
    } else {
      return false;
    }
  }

  /**
   * Writes the left operand when present, a space, the operator display name, and then a space
   * plus the right operand only when a right operand exists. A missing left operand therefore
   * leaves a leading space.
   */
  private static class BinaryOperation extends OperationAppender<RuleDisplayTextBuilder> {

    private BinaryOperation(RuleOperator applicableOperator) {
      super(applicableOperator);
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleDisplayTextBuilder text) {
      if (ruleConditionLine.getLeftOperand() != null) {
        text.appendLeftExpression(ruleConditionLine.getLeftOperand());
      }
      text.append(" ");
      text.append(this.getApplicableOperator());
      if (ruleConditionLine.getRightOperand() != null) {
        text.append(" ");
        text.appendRightExpression(ruleConditionLine.getRightOperand());
      }
    }
  }

  private static class UnaryOperationAppender extends OperationAppender<RuleDisplayTextBuilder> {

    private UnaryOperationAppender(RuleOperator applicableOperator) {
      super(applicableOperator);
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleDisplayTextBuilder text) {
      // Unary operators are shown after the left operand, separated by one space; any right
      // operand is not shown.
      text.appendLeftExpression(ruleConditionLine.getLeftOperand()).append(" ").append(this.getApplicableOperator());
    }
  }

  /**
   * Comparison, membership and contains operators use the binary form; true/false and has-value
   * checks use the unary form.
   */
  private static OperationAppender[] OPERATION_APPENDERS = {
          new BinaryOperation(RuleOperator.TC_GREATERTHAN),
          new BinaryOperation(RuleOperator.TC_GREATERTHANOREQUAL),
          new BinaryOperation(RuleOperator.TC_LESSTHAN),
          new BinaryOperation(RuleOperator.TC_LESSTHANOREQUAL),
          new BinaryOperation(RuleOperator.TC_EQUALS),
          new BinaryOperation(RuleOperator.TC_NOTEQUALS),

          new UnaryOperationAppender(RuleOperator.TC_ISTRUE),
          new UnaryOperationAppender(RuleOperator.TC_ISFALSE),

          new BinaryOperation(RuleOperator.TC_ISIN),
          new BinaryOperation(RuleOperator.TC_ISNOTIN),

          new BinaryOperation(RuleOperator.TC_CONTAINS),
          new BinaryOperation(RuleOperator.TC_DOESNOTCONTAIN),

          new NullOperationAppender(),

          new UnaryOperationAppender(RuleOperator.TC_HASAVALUE),
          new UnaryOperationAppender(RuleOperator.TC_HASNOVALUE),
  };
}
