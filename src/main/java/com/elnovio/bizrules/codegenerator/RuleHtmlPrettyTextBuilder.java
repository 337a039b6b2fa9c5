/*
 * Builds an HTML rendering of a rule graph by overriding the text hooks of
 * RuleFormattedDisplayTextBuilder. Each piece of text is wrapped in a span whose class marks it as
 * expression, operator, other text or error. Plain text is HTML-escaped, and its whitespace is
 * turned into &nbsp; so that spacing survives rendering. Line breaks become <br>, and indentation
 * is built from &nbsp; according to the shared _indentation counter. One nested condition
 * expression can be highlighted with <mark>: beginNestedExpression sets _highlighted,
 * endNestedExpression clears it, and appendIndentation reads it so that leading whitespace stays
 * outside the highlight.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.annotations.VisibleForTesting;

import entity.ConditionExpressionFragment;
import entity.ExpressionFragment;
import entity.LookupExpressionFragment;
import entity.RuleCondition;
import entity.RuleLookupParameterDef;
import entity.RuleLookupRequestDef;

import gw.api.locale.DisplayKey;
import gw.bizrules.util.BizRulesLookupMethods;
import gw.config.CommonServices;
import gw.entity.TypeKey;
import gw.lang.parser.ICoercionManager;
import gw.pl.util.HTMLEscapeUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;
import typekey.RuleOperator;

/**
 * Generates a "pretty" text representation of the rule graph (HTML).
 */
class RuleHtmlPrettyTextBuilder extends RuleFormattedDisplayTextBuilder {

  private static final String LEFT_SQUARE_BRACKET = "[";
  private static final String RIGHT_SQUARE_BRACKET = "]";
  /**
   * HTML collapses ordinary whitespace, so indentation is built from non-breaking spaces. One
   * indentation level is two SMALL_INDENTATION, which is four &nbsp;.
   */
  private static final String BIG_INDENTATION = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
  private static final String SMALL_INDENTATION = "&nbsp;&nbsp;";
  /**
   * These are CSS class names written into span class attributes, not literal colours.
   */
  public static final String EXPRESSION_COLOR = "gw-bizrules-expression";
  public static final String OPERATOR_COLOR = "gw-bizrules-operator";
  public static final String OTHER_TEXT_COLOR = "gw-bizrules-other-text";
  public static final String HIGHLIGHT_COLOR = "gw-bizrules-highlight";
  public static final String ERROR_COLOR = "gw-bizrules-error";

  /**
   * Compared by reference in beginNestedExpression and endNestedExpression, so only that exact
   * fragment instance is highlighted.
   */
  private final ExpressionFragment _highlightedExpressionScope;
  /**
   * True only between the begin and end hooks of the highlighted expression; appendIndentation
   * uses it to close and reopen the mark around indentation.
   */
  private boolean _highlighted;

  public RuleHtmlPrettyTextBuilder(ConditionExpressionFragment highlightedExpressionScope) {
    this(CommonServices.getCoercionManager(), highlightedExpressionScope);
  }

  @VisibleForTesting
  public RuleHtmlPrettyTextBuilder(ICoercionManager coercionManager,
                                   ConditionExpressionFragment highlightedExpressionScope) {
    super(coercionManager);
    _highlightedExpressionScope = highlightedExpressionScope;
  }

  @Override
  protected void appendLeftParens(Parentheses leftParens) {
    appendFontColorPrefix(OTHER_TEXT_COLOR);
    super.appendLeftParens(leftParens);
    appendFontColorSuffix();
  }

  @Override
  protected void appendRightParens(Parentheses rightParens) {
    appendFontColorPrefix(OTHER_TEXT_COLOR);
    super.appendRightParens(rightParens);
    appendFontColorSuffix();
  }

  /**
   * Renders a lookup as a bracketed block: the declaration label, the quoted table name, the input
   * parameters one per line inside parentheses, then the return label and the quoted output name.
   */
  @Override
  protected RuleHtmlPrettyTextBuilder append(LookupExpressionFragment lookupExpressionFragment) {
    if (StringUtils.isBlank(lookupExpressionFragment.getLookupExpression()) ||
            lookupExpressionFragment.getRuleLookupRequestDef() == null) {
      // A blank lookup expression or a missing request definition both fall back to the empty
      // label, so the code below can assume a request definition exists.
      append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.Empty", LEFT_SQUARE_BRACKET, RIGHT_SQUARE_BRACKET));
    } else {
      RuleLookupRequestDef ruleLookupRequestDef = lookupExpressionFragment.getRuleLookupRequestDef();
      String tableName = BizRulesLookupMethods.getTableName(ruleLookupRequestDef.getTableID());
      // An empty table name means the table can't be resolved, so an error-styled message is shown
      // in place of the full display.
      if (!StringUtils.isEmpty(tableName)) {
        append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.Declaration", LEFT_SQUARE_BRACKET));
        append(" ");
        // This text goes straight into _stringBuilder, so it is neither escaped nor wrapped in a
        // span.
        _stringBuilder.append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.Quotes", tableName));
        _stringBuilder.append(" ");
        append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.InputParams.For"));
        append("\n");
        _stringBuilder.append(BIG_INDENTATION);
        _stringBuilder.append(SMALL_INDENTATION);
        append("(");
        append(" ");
        List<RuleLookupParameterDef> params = BizRulesLookupMethods.getOrderedParams(ruleLookupRequestDef);
        int counter = 0;
        // The first parameter follows "( " directly. Later ones get ten &nbsp; (six from
        // BIG_INDENTATION plus two SMALL_INDENTATION) so that they line up under it.
        for (RuleLookupParameterDef param : params) {
          if (counter != 0) {
            _stringBuilder.append(BIG_INDENTATION + SMALL_INDENTATION + SMALL_INDENTATION);
          }
          // The symbol is written raw, without escaping or a span.
          _stringBuilder.append(param.getSymbol());
          // The post-increment compares the old counter with the last index, so ", " and a newline
          // follow every parameter except the last. With params a, b and c, separators follow a
          // and b only.
          if (counter++ != params.size() - 1) {
            append(", ");
            append("\n");
          }
        }
        append(" ");
        append(")");
        append("\n");
        append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.ReturnParams") + " ");
        String outputName = BizRulesLookupMethods.getLookupOutputName(ruleLookupRequestDef.getTableID(),
                ruleLookupRequestDef.getValueDefinition().getColumnID());
        _stringBuilder.append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.FullDisplay.Quotes", outputName));
        append(RIGHT_SQUARE_BRACKET);
      } else {
        append(LEFT_SQUARE_BRACKET);
        append(" ");
        appendFontColorPrefix(ERROR_COLOR);
        _stringBuilder.append(DisplayKey.get("BizRules.LookupExpressionFragment.Label.MissingTable.Display"));
        appendFontColorSuffix();
        append(" ");
        append(RIGHT_SQUARE_BRACKET);
      }
    }
    return this;
  }

  @Override
  protected RuleHtmlPrettyTextBuilder append(String text) {
    // Blank text gets no span, which avoids empty styled elements around spacing, but it is still
    // passed to the base append.
    if (!StringUtils.isBlank(text)) {
      appendFontColorPrefix(OTHER_TEXT_COLOR);
    }
    super.append(text);
    if (!StringUtils.isBlank(text)) {
      appendFontColorSuffix();
    }
    return this;
  }

  @Override
  protected RuleHtmlPrettyTextBuilder appendUnescaped(String text) {
    if (!StringUtils.isBlank(text)) {
      appendFontColorPrefix(OTHER_TEXT_COLOR);
    }
    // Unlike append, this writes the text directly, with no escaping and no whitespace conversion.
    _stringBuilder.append(text);
    if (!StringUtils.isBlank(text)) {
      appendFontColorSuffix();
    }
    return this;
  }

  @Override
  protected StringBuilder appendPlainText(String text) {

    // Escaping must come first. If the &nbsp; entities were added before escaping, their "&" would
    // be escaped too and show as literal text.
    text = HTMLEscapeUtil.escape(text);
    // Each whitespace character becomes its own &nbsp;, so runs of spaces and tabs survive HTML
    // whitespace collapsing.
    text = text.replaceAll("\\s", "&nbsp;");
    return super.appendPlainText(text);
  }

  @Override
  protected RuleHtmlPrettyTextBuilder append(RuleBooleanOperator booleanOperator) {
    // Each boolean operator starts a new indented line, so multi-line conditions show one operand
    // per line.
    appendLineBreakWithIndent();
    appendFontColorPrefix(OTHER_TEXT_COLOR);
    _stringBuilder.append(booleanOperator.getCode());
    appendFontColorSuffix();
    maybeAddSpacingAfterBoolean();
    return this;
  }

  @Override
  protected RuleHtmlPrettyTextBuilder append(RuleOperator operator) {
    appendFontColorPrefix(OPERATOR_COLOR);
    super.append(operator);
    appendFontColorSuffix();
    return this;
  }

  @Override
  RuleHtmlPrettyTextBuilder appendLeftExpression(ExpressionFragment left) {
    appendFontColorPrefix(EXPRESSION_COLOR);
    super.appendLeftExpression(left);
    appendFontColorSuffix();
    return this;
  }

  @Override
  RuleHtmlPrettyTextBuilder appendRightExpression(ExpressionFragment right) {
    appendFontColorPrefix(EXPRESSION_COLOR);
    super.appendRightExpression(right);
    appendFontColorSuffix();
    return this;
  }

  @Override
  protected void beginNestedExpression(ConditionExpressionFragment expression) {
    // The highlight opened here stays open until endNestedExpression for the same instance. Any
    // indentation in between is kept unmarked by appendIndentation.
    if (expression == _highlightedExpressionScope) {
      appendHighlightPrefix();
      _highlighted = true;
    }
  }

  @Override
  protected void endNestedExpression(ConditionExpressionFragment expression) {
    if (expression == _highlightedExpressionScope) {
      appendHighlightSuffix();
      _highlighted = false;
    }
  }

  @Override
  protected void beginNestedCondition(RuleCondition condition) {
    // A condition with several lines, or with a single line holding a nested condition, is
    // indented one level deeper on a new line. A simple one-line condition stays inline after a
    // space.
    if (hasMoreThanOneLineOrOneLineWithNestedCondition(condition)) {
      _indentation++;
      appendLineBreakWithIndent();
    } else {
      append(" ");
    }
  }

  @Override
  protected void endNestedCondition(RuleCondition condition) {
    // This must test the same predicate as beginNestedCondition, so that every increment of
    // _indentation is matched by exactly one decrement.
    if (hasMoreThanOneLineOrOneLineWithNestedCondition(condition)) {
      _indentation--;
    }
  }

  private void appendHighlightPrefix() {
    _stringBuilder.append("<b><mark class=\"").append(HIGHLIGHT_COLOR).append("\">");
  }

  private void appendHighlightSuffix() {
    _stringBuilder.append("</mark></b>");
  }

  @Override
  protected RuleHtmlPrettyTextBuilder append(TypeKey typeKey) {
    // The display name is escaped and quoted, but it bypasses the span wrapping used for other
    // text.
    _stringBuilder.append("\"").append(HTMLEscapeUtil.escape(typeKey.getDisplayName())).append("\"");
    return this;
  }

  @Override
  protected String getSymbolTextForDisplayKeyReplacement(String symbol) {
    // The span is built in a separate builder and returned as a string, so nothing is written to
    // _stringBuilder here. The symbol itself is not escaped.
    StringBuilder builder = new StringBuilder();
    appendFontColorPrefix(builder, EXPRESSION_COLOR);
    builder.append(symbol);
    appendFontColorSuffix(builder);
    return builder.toString();
  }

  @Override
  protected void appendIndentation() {
    //The highlight is closed around the indentation so that the leading whitespace
    //is not marked.
    if (_highlighted) {
      appendHighlightSuffix();
    }
    // Each level adds two SMALL_INDENTATION, which is four &nbsp;. For example, _indentation 2
    // yields eight &nbsp;.
    for (int i = 0; i < _indentation; i++) {
      _stringBuilder.append(SMALL_INDENTATION + SMALL_INDENTATION);
    }
    if (_highlighted) {
      appendHighlightPrefix();
    }
  }

  @Override
  protected void appendLineBreak() {
    // The <br> makes the break visible in HTML, and the \n keeps the generated markup readable.
    _stringBuilder.append("<br>\n");
  }

  private void appendFontColorPrefix(String color) {
    appendFontColorPrefix(_stringBuilder, color);
  }

  /**
   * This static form takes the target builder, so getSymbolTextForDisplayKeyReplacement can build
   * a span without touching _stringBuilder.
   */
  private static void appendFontColorPrefix(StringBuilder builder, String color) {
    builder.append("<span class=\"").append(color).append("\">");
  }

  private void appendFontColorSuffix() {
    appendFontColorSuffix(_stringBuilder);
  }

  private static void appendFontColorSuffix(StringBuilder builder) {
    builder.append("</span>");
  }
}
