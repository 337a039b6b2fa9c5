/*
 * Lays the display text out over several lines, reusing the parent's key and operand rendering.
 * _indentation grows when left parentheses and multi-line nested conditions open, and shrinks when
 * they close. Boolean connectors start a new line indented four spaces per level. At the top
 * level, connectors are wrapped in blank lines instead. Typekeys are shown as quoted display
 * names.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.annotations.VisibleForTesting;

import entity.RuleCondition;

import gw.config.CommonServices;
import gw.entity.TypeKey;
import gw.lang.parser.ICoercionManager;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;

/**
 * For rule displays where we need to split up the rule text into multiple
 * lines. This works just like the version for regular rules, but triggers
 * indentation on parenthesis and line breaks on connecting ANDs and ORs.
 */
class RuleFormattedDisplayTextBuilder extends RuleDisplayTextBuilder {


  /**
   * Current nesting depth; each unit becomes four spaces in appendIndentation.
   */
  protected int _indentation = 0;

  public RuleFormattedDisplayTextBuilder() {
    this(CommonServices.getCoercionManager());
  }

  @VisibleForTesting
  public RuleFormattedDisplayTextBuilder(ICoercionManager coercionManager) {
    super(coercionManager);
  }

  @VisibleForTesting
  protected int getIndentation() {
    return _indentation;
  }

  @Override
  protected void appendLeftParens(Parentheses leftParens) {
    super.appendLeftParens(leftParens);
    // Indentation grows by the length of the typekey's unlocalized name, not by its priority, so
    // it need not match the number of "(" characters written.
    _indentation += (leftParens.getUnlocalizedName().length());
  }

  @Override
  protected void appendRightParens(Parentheses rightParens) {
    super.appendRightParens(rightParens);
    _indentation -= (rightParens.getUnlocalizedName().length());
    // Clamped so that extra closing parentheses cannot produce negative indentation.
    if (_indentation < 0) {
      _indentation = 0;
    }
  }

  @Override
  protected RuleFormattedDisplayTextBuilder append(RuleBooleanOperator booleanOperator) {
    // Example at depth 1: "\n    " then the code then one space. At depth 0 the result is "\n\n",
    // the code, then "\n\n", which leaves the connector alone between blank lines.
    appendLineBreakWithIndent();
    _stringBuilder.append(booleanOperator.getCode());
    maybeAddSpacingAfterBoolean();
    return this;
  }

  @Override
  protected void beginNestedCondition(RuleCondition condition) {
    // Begin and end call the same predicate, so each increment is matched by a decrement as long
    // as the condition's lines do not change while it is being visited.
    if (hasMoreThanOneLineOrOneLineWithNestedCondition(condition)) {
      _indentation++;
      appendLineBreakWithIndent();
    } else {
      append(" ");
    }
  }

  @Override
  protected void endNestedCondition(RuleCondition condition) {
    if (hasMoreThanOneLineOrOneLineWithNestedCondition(condition)) {
      _indentation--;
    }
  }

  @Override
  protected RuleFormattedDisplayTextBuilder append(TypeKey typeKey) {
    // Unlike the parent's display string, this writes the display name in double quotes.
    _stringBuilder.append("\"").append(typeKey.getDisplayName()).append("\"");
    return this;
  }

  protected void maybeAddSpacingAfterBoolean() {
    if (_indentation == 0) {
      appendLineBreakWithIndent();
    } else {
      append(" ");
    }
  }

  protected void appendLineBreakWithIndent() {
    appendLineBreak();
    maybeBeginIndent();
  }

  protected void maybeBeginIndent() {
    // At depth zero a second newline takes the place of indentation, so each top-level line break
    // becomes a blank line.
    if (_indentation == 0) {
      appendLineBreak();
    } else {
      appendIndentation();
    }
  }

  protected void appendIndentation() {
    for (int i = 0; i < _indentation; i++) {
      _stringBuilder.append("    ");
    }
  }

  protected void appendLineBreak() {
    _stringBuilder.append("\n");
  }


}
