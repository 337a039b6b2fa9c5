/*
 * Builds display or code text for business rules by visiting a rule graph and appending into one
 * shared StringBuilder, with every visit returning the concrete builder so calls chain. Visiting a
 * RuleCondition walks its ordered lines. Each non-empty line gets a boolean operator when it is
 * not the first, parentheses when the condition is advanced, and then its body, which is written
 * by the single OperationAppender registered for the line's operator. Operand fragments are
 * dispatched back through their internal accept, so nested fragments recurse into the same
 * builder. Subclasses supply how dates, type keys, lookups, boolean operators and parentheses are
 * written, plus the set of appenders, and toString returns the accumulated text.
 */
package com.elnovio.bizrules.codegenerator;

import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.DateExpressionFragment;
import entity.ExpressionFragment;
import entity.GosuTemplateExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.RuleCommandDefinition;
import entity.RuleCommandParameter;
import entity.RuleCondition;
import entity.RuleConditionLine;
import entity.RuleVariable;
import entity.TypeKeyExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.entity.TypeKey;

import java.util.Date;
import java.util.List;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;
import typekey.RuleConditionType;
import typekey.RuleOperator;

/**
 * T is the concrete subclass itself; getThis casts this to T, so a subclass must name its own type
 * as T for the returned builders to be correct.
 */
abstract class RuleTextBuilderBase<T extends RuleTextBuilderBase<T>> implements RuleGraphVisitor<T> {
  protected static final String SPACE = " ";
  protected static final String COMMA_SPACE = ", ";
  protected static final String NEW_LINE = "\n";
  protected static final String OPEN_PAREN = "(";
  protected static final String CLOSE_PAREN = ")";

  /**
   * Accumulated output; append(String) and the code and template visits write here through
   * appendPlainText, and nothing clears it, so one instance builds one text.
   */
  protected final StringBuilder _stringBuilder = new StringBuilder();

  @Override
  public final T visit(CodeExpressionFragment fragment) {
    appendPlainText(fragment.getCodeText());
    return getThis();
  }

  @Override
  public final T visit(GosuTemplateExpressionFragment fragment) {
    appendPlainText(fragment.getTemplateText());
    return getThis();
  }

  @Override
  public T visit(PropertyReferenceExpressionFragment fragment) {
    // Emptiness picks the display key variant: a non-empty fragment uses the
    // "lastsavedvalue.FullDisplay" key formatted with the full property, while an empty one uses
    // the same key plus ".Empty" and takes no argument.
    boolean empty = InternalMethods.asExpressionFragmentInternal(fragment).isEmpty();
    String fullDisplay = fragment.getFullProperty();
    if(fragment.isGenerateOriginalValue()) {
      String displayKey = "BizRules.PropertyReferenceExpressionFragment.lastsavedvalue.FullDisplay" + (empty ? ".Empty" : "");
      return append(empty ? DisplayKey.get(displayKey) : DisplayKey.get(displayKey, fullDisplay));
    } else {
      return append(fullDisplay);
    }
  }

  /**
   * Visit a RuleCondition.
   *
   * Note that the Condition may define an AlwaysTrue condition type, and if so we produce
   * a simple 'true' value for the condition.
   *
   * @param ruleCondition the RuleCondition object to visit
   * @return the {@link RuleTextBuilderBase} instance
   */
  @Override
  public final T visit(RuleCondition ruleCondition) {
    if(ruleCondition.getType() == RuleConditionType.TC_ALWAYSTRUE) {
      return append("true");
    }
    List<RuleConditionLine> lines = ruleCondition.getOrderedRuleConditionLines();
    for(RuleConditionLine line : lines) {
      // Lines are written in the order given by getOrderedRuleConditionLines, and each dispatches
      // through its internal accept with this builder as the visitor.
      InternalMethods.asRuleConditionLineInternal(line).accept(this);
    }
    return getThis();
  }

  /**
   * Visit a RuleConditionLine.
   *
   * @param ruleConditionLine the RuleConditionLine object to visit
   * @return the {@link RuleTextBuilderBase} instance
   */
  @Override
  public final T visit(RuleConditionLine ruleConditionLine) {
    // The default form writes the whole line, including its boolean operator and any parentheses.
    return visit(ruleConditionLine, false);
  }

  /**
   * Visit a RuleConditionLine.
   *
   * @param ruleConditionLine the RuleConditionLine object to visit
   * @param generateCoreLineOnly determines whether to exclude building Boolean operator, left and
   *                             right parenthesis
   * @return the {@link RuleTextBuilderBase} instance
   */
  public final T visit(RuleConditionLine ruleConditionLine, boolean generateCoreLineOnly) {
    // An empty line writes nothing at all, not even its boolean operator, so skipped lines leave
    // no dangling AND or OR.
    if(InternalMethods.asRuleConditionLineInternal(ruleConditionLine).isEmpty()) {
      return getThis();
    }
    if(!generateCoreLineOnly) {
      // Yields null for the first non-empty line, so text never starts with an operator.
      RuleBooleanOperator booleanOperator = determineBooleanOperator(ruleConditionLine);
      if (booleanOperator != null) {
        append(booleanOperator);
      }
      // Stored parentheses are written only for advanced conditions; for all-AND and all-OR
      // conditions they are ignored. For example, an advanced line with OR and an opening
      // parenthesis writes the operator, the parenthesis, a space, then the body.
      if (ruleConditionLine.getLeftParens() != null && isAdvancedCondition(ruleConditionLine)) {
        appendLeftParens(ruleConditionLine.getLeftParens());
        append(SPACE);
      }
    }
    // The body is chosen by operator in the private append(RuleConditionLine) below.
    append(ruleConditionLine);
    if(!generateCoreLineOnly && ruleConditionLine.getRightParens() != null && this.isAdvancedCondition(ruleConditionLine)) {
      append(SPACE).appendRightParens(ruleConditionLine.getRightParens());
    }
    return this.getThis();
  }

  /**
   * Scans every appender instead of stopping at the first match so that duplicates are detected; a
   * null operator matches an appender built with null, such as NullOperationAppender. It throws
   * when there is no match, and also on a second match, although by then the first appender has
   * already written its text.
   */
  private void append(RuleConditionLine ruleConditionLine) {
    RuleOperator operator = ruleConditionLine.getOperator();
    boolean matchFound = false;
    for(OperationAppender operationAppender : getOperationAppenders()) {
      if(operator == operationAppender.getApplicableOperator()) {
        if(matchFound) {
          throw new IllegalStateException("Duplicate match: " + operator);
        }
        matchFound = true;
        operationAppender.appendText(ruleConditionLine, getThis());
      }
    }
    if(!matchFound) {
      throw new IllegalStateException("Unknown operator: " + operator);
    }
  }

  /**
   * For lines after the first, all-AND gives AND, all-OR gives OR, and advanced uses the line's
   * own operator; any other condition type throws.
   */
  private static RuleBooleanOperator determineBooleanOperator(RuleConditionLine ruleConditionLine) {
    RuleBooleanOperator operator = null;
    if (!ruleConditionLine.isFirstNonEmptyLine()) {
      RuleConditionType type = ruleConditionLine.getRuleCondition().getType();
      if (type == RuleConditionType.TC_ALLAND) {
        operator = RuleBooleanOperator.TC_AND;
      } else if (type == RuleConditionType.TC_ALLOR) {
        operator = RuleBooleanOperator.TC_OR;
      } else if (type == RuleConditionType.TC_ADVANCED) {
        operator = ruleConditionLine.getBooleanOperator();
        // With assertions disabled a null operator passes through, and the caller then simply
        // appends no operator.
        assert operator != null;
      } else {
        throw new IllegalStateException("Unexpected condition type: " +
                                        ruleConditionLine.getRuleCondition().getType());
      }
    }
    return operator;
  }

  private static boolean isAdvancedCondition(RuleConditionLine ruleConditionLine) {
    return ruleConditionLine.getRuleCondition().getType() == RuleConditionType.TC_ADVANCED;
  }

  @Override
  public T visit(RuleVariable parameter) {
    // A variable is written as its expression's text only; its name does not appear.
    InternalMethods.asExpressionFragmentInternal(parameter.getExpression()).accept(this);
    return getThis();
  }

  @Override
  public final T visit(DateExpressionFragment fragment) {
    // Formatting of dates, type keys and lookups is left to the subclass's abstract append
    // overloads.
    append(fragment.getDateValue());
    return getThis();
  }

  @Override
  public final T visit(TypeKeyExpressionFragment fragment) {
    append(fragment.getTypeKeyValue());
    return getThis();
  }

  @Override
  public final T visit(LookupExpressionFragment fragment) {
    append(fragment);
    return getThis();
  }

  protected abstract T append(LookupExpressionFragment fragment);
  protected abstract T append(Date date);
  protected abstract T append(TypeKey typeKey);

  @Override
  public T visit(RuleCommandDefinition definition) {
    // Command definitions cannot be rendered by this builder; every call throws.
    throw new UnsupportedOperationException("This should not be called");
  }

  @Override
  public T visit(RuleCommandParameter parameter) {
    InternalMethods.asExpressionFragmentInternal(parameter.getExpression()).accept(this);
    return getThis();
  }

  /**
   * Elements are separated by ", " with no brackets and no leading or trailing separator: three
   * elements a, b and c give "a, b, c", and an empty list writes nothing.
   */
  protected void appendListElements(ListExpressionFragment fragment) {
    boolean first = true;
    for(ExpressionFragment expressionFragment : fragment.getOrderedElements()) {
      if(first) {
        first = false;
      } else {
        append(COMMA_SPACE);
      }
      InternalMethods.asExpressionFragmentInternal(expressionFragment).accept(this);
    }
  }

  protected T append(String text) {
    appendPlainText(text);
    return getThis();
  }

  /**
   * Here this is identical to append(String); because it calls the overridable append, any
   * subclass override of append still applies unless this method is overridden too.
   */
  protected T appendUnescaped(String text) {
    return append(text);
  }

  /**
   * Returns the raw StringBuilder rather than T, so callers that want to chain use append(String)
   * instead.
   */
  protected StringBuilder appendPlainText(String text) {
    return _stringBuilder.append(text);
  }

  protected abstract T append(RuleBooleanOperator booleanOperator);
  protected abstract void appendLeftParens(Parentheses text);
  protected abstract void appendRightParens(Parentheses text);

  /**
   * Package-private so that appenders can render operands; each operand dispatches through its own
   * internal accept into this builder.
   */
  T appendLeftExpression(ExpressionFragment left) {
    InternalMethods.asExpressionFragmentInternal(left).accept(this);
    return getThis();
  }

  T appendRightExpression(ExpressionFragment right) {
    InternalMethods.asExpressionFragmentInternal(right).accept(this);
    return getThis();
  }

  @SuppressWarnings("unchecked")
  private T getThis() {
    return (T) this;
  }

  @Override
  public String toString() {
    return _stringBuilder.toString();
  }

  /**
   * A set of objects which can construct appropriate text for an operation.
   * This is returned so that {@link #append(RuleConditionLine)} can find an appropriate
   * implementation.
   *
   * If more than one appender matches the operator at runtime, an exception is thrown.
   * If none matches, an exception is thrown as well.
   */
  protected abstract OperationAppender[] getOperationAppenders();

  /**
   * Binds one RuleOperator, which may be null, to the code that writes a line using that operator.
   */
  protected abstract static class OperationAppender<T extends RuleTextBuilderBase<T>> {
    private final RuleOperator _applicableOperator;
    
    protected OperationAppender(RuleOperator applicableOperator) {
      _applicableOperator = applicableOperator;
    }
    
    public RuleOperator getApplicableOperator() {
      return _applicableOperator;
    }
    
    public abstract void appendText(RuleConditionLine ruleConditionLine, T text);
  }

  /**
   * The NullOperationAppender handles condition lines without an operator, appending just the
   * operands that are present, separated by a space.
   */
  protected static class NullOperationAppender extends OperationAppender {
    /**
     * A null applicable operator makes this appender match lines whose getOperator returns null.
     */
    protected NullOperationAppender() {
      super(null);
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleTextBuilderBase text) {
      // Each operand is optional; the space is written only before the right operand, so both
      // operands give "left right", while only a right operand gives " right" with a leading
      // space.
      if(ruleConditionLine.getLeftOperand() != null) {
        text.appendLeftExpression(ruleConditionLine.getLeftOperand());
      }
      if(ruleConditionLine.getRightOperand() != null) {
        text.append(SPACE);
        text.appendRightExpression(ruleConditionLine.getRightOperand());
      }
    }
  }
}
