/*
 * Generates Gosu source text from the rule expression tree, writing into the inherited
 * _stringBuilder. Lists become brace literals. Filtered iterables become
 * "<iterable>.toList().where(\sym -> { return <condition>})", and sum or count add a ".sum" lambda
 * or ".Count". Lambda bodies are produced by having the nested condition or fragment accept this
 * same builder, so nested output lands inline and in order. OPERATION_APPENDERS pairs each listed
 * rule operator with an appender that writes its Gosu equivalent, such as a symbol, a "not "
 * prefix, a contains call or a null comparison.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.base.Strings;
import com.elnovio.bizrules.system.internal.InternalMethods;

import entity.CodeExpressionFragment;
import entity.ContainsExpressionFragment;
import entity.CountExpressionFragment;
import entity.FilteredIterableExpressionFragment;
import entity.ListExpressionFragment;
import entity.LookupExpressionFragment;
import entity.PropertyReferenceExpressionFragment;
import entity.RuleConditionLine;
import entity.SumExpressionFragment;

import gw.bizrules.BizRulesLoggerCategory;
import gw.entity.TypeKey;

import java.util.Date;

import org.slf4j.Logger;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;
import typekey.RuleOperator;

/**
 * This class does the actual work of generating Gosu code from rule expression
 * tree.
 */
class RuleGosuTextBuilder extends RuleTextBuilderBase<RuleGosuTextBuilder> {
  private static final String OPENING_PAREN = "(";
  private static final String CLOSING_PAREN = ")";
  private static Logger _logger = BizRulesLoggerCategory.BIZRULES;

  @Override
  public RuleGosuTextBuilder visit(ListExpressionFragment fragment) {
    // A list holding only a code fragment whose text is exactly "null" is written without braces,
    // so the generated value is that code text rather than a one-element list literal.
    if (fragment.getOrderedElements().size() == 1 && fragment.getOrderedElements().get(0) instanceof CodeExpressionFragment
            && "null".equals(((CodeExpressionFragment) fragment.getOrderedElements().get(0)).getCodeText())) {
      appendListElements(fragment);
    } else {
      _stringBuilder.append("{ ");
      appendListElements(fragment);
      _stringBuilder.append(" }");
      // With isGenerateArray the list literal is converted to an array, for example "{ 1, 2
      // }.toTypedArray()".
      if (fragment.isGenerateArray()) {
        _stringBuilder.append(".toTypedArray()");
      }
    }
    return this;
  }

  private RuleGosuTextBuilder appendFilteredIterable(FilteredIterableExpressionFragment fragment) {
    // The iterable is written first; the ".toList()" and lambda are appended to it.
    InternalMethods.asExpressionFragmentInternal(fragment.getIterableExpression()).accept(this);
    _stringBuilder.append(".toList()");
    return appendLambdaFunction("where", fragment.getAdditionalSymbolName(), InternalMethods.asRuleConditionInternal(fragment.getRuleCondition()));
  }

  private RuleGosuTextBuilder appendLambdaFunction(String functionName, String symbolName, GosuTextBuilder functionContent) {
    // The Java literal "(\\" writes a single backslash, so symbol "x" yields ".where(\x -> {
    // return <body>})"; the closing "})" comes after the body is emitted.
    append(".").append(functionName).append("(\\").append(symbolName)
            .append(" -> { return ");
    functionContent.accept(this);
    append("})");
    return this;
  }

  @Override
  public RuleGosuTextBuilder visit(ContainsExpressionFragment fragment) {
    // Writes only the inner condition. ContainsOperationAppender accepts this fragment inside its
    // hasMatch lambda, where the condition becomes the lambda body.
    InternalMethods.asRuleConditionInternal(fragment.getRuleCondition()).accept(this);
    return this;
  }

  @Override
  public final RuleGosuTextBuilder visit(SumExpressionFragment fragment) {
    GosuTextBuilder numericTransform = InternalMethods.asExpressionFragmentInternal(fragment.getNumericTransformExpression());
    // Example output: "<iterable>.toList().where(\x -> { return <cond>}).sum(\x -> { return
    // <transform>})". The same symbol name is reused for both lambdas.
    appendFilteredIterable(fragment).appendLambdaFunction("sum", fragment.getAdditionalSymbolName(), numericTransform);
    return this;
  }

  @Override
  public final RuleGosuTextBuilder visit(CountExpressionFragment fragment) {
    // Example output: "<iterable>.toList().where(\x -> { return <cond>}).Count".
    return appendFilteredIterable(fragment).append(".Count");
  }

  @Override
  public RuleGosuTextBuilder visit(PropertyReferenceExpressionFragment fragment) {
    // An empty property reference writes nothing at all.
    if (InternalMethods.asExpressionFragmentInternal(fragment).isEmpty()) {
      return this;
    }

    // Written as "<root>#<Property>". When isGenerateOriginalValue is set, that reference is
    // passed to "<root>.getOriginalValue(...)" instead of being used directly.
    String boundPropertyReference = fragment.getRootObjectExpression() + "#" + fragment.getPropertyName();
    if (fragment.isGenerateOriginalValue()) {
      append(fragment.getRootObjectExpression()).append(".getOriginalValue(").append(boundPropertyReference).append(")");
    } else {
      append(boundPropertyReference);
    }

    return this;
  }

  @Override
  protected RuleGosuTextBuilder append(LookupExpressionFragment fragment) {
    // The lookup's own expression text is copied as is, unlike the display builder, which uses UI
    // display text.
    appendPlainText(fragment.getLookupExpression());

    _logger.debug("Translating LookupExpressionFragment to Gosu code equivalent");
    return this;
  }

  @Override
  protected RuleGosuTextBuilder append(TypeKey typeKey) {
    // A null typekey writes nothing; otherwise "<IntrinsicTypeName>.get(\"<code>\")" looks the key
    // up by its code.
    if (typeKey != null) {
      _stringBuilder.append(typeKey.getIntrinsicType().getName()).append(".get(\"").append(typeKey.getCode()).append("\")");
    }

    return this;
  }

  @Override
  protected RuleGosuTextBuilder append(Date date) {
    // The date becomes its millisecond value, for example "new java.util.Date(0)" for the epoch,
    // so the exact instant is kept regardless of time zone or format.
    _stringBuilder.append("new java.util.Date(").append(date.getTime()).append(")");

    return this;
  }

  @Override
  protected RuleGosuTextBuilder append(RuleBooleanOperator booleanOperator) {
    append(" ");
    // The connector code is lower-cased and padded with one space on each side.
    _stringBuilder.append(booleanOperator.getCode().toLowerCase());
    append(" ");
    return this;
  }

  @Override
  protected void appendLeftParens(Parentheses leftParens) {
    // Guava's repeat uses the priority as the count, so priority 2 gives "((" and a negative
    // priority throws IllegalArgumentException.
    _stringBuilder.append(Strings.repeat(OPENING_PAREN, leftParens.getPriority()));
  }

  @Override
  protected void appendRightParens(Parentheses rightParens) {
    _stringBuilder.append(Strings.repeat(CLOSING_PAREN, rightParens.getPriority()));
  }

  @Override
  protected OperationAppender[] getOperationAppenders() {
    return OPERATION_APPENDERS;
  }

  /**
   * ISFALSE, ISNOTIN, DOESNOTCONTAIN and HASNOVALUE reuse their positive appenders with the
   * negative flag set.
   */
  private static OperationAppender[] OPERATION_APPENDERS = new OperationAppender[]{
          new RelationalOperationAppender(RuleOperator.TC_GREATERTHAN, ">"),
          new RelationalOperationAppender(RuleOperator.TC_GREATERTHANOREQUAL, ">="),

          new RelationalOperationAppender(RuleOperator.TC_LESSTHAN, "<"),
          new RelationalOperationAppender(RuleOperator.TC_LESSTHANOREQUAL, "<="),

          new RelationalOperationAppender(RuleOperator.TC_EQUALS, "=="),
          new RelationalOperationAppender(RuleOperator.TC_NOTEQUALS, "!="),

          new BooleanOperationAppender(RuleOperator.TC_ISTRUE, false),
          new BooleanOperationAppender(RuleOperator.TC_ISFALSE, true),

          new InOperationAppender(RuleOperator.TC_ISIN, false),
          new InOperationAppender(RuleOperator.TC_ISNOTIN, true),

          new ContainsOperationAppender(RuleOperator.TC_CONTAINS, false),
          new ContainsOperationAppender(RuleOperator.TC_DOESNOTCONTAIN, true),

          new HasValueOperationAppender(RuleOperator.TC_HASAVALUE, false),
          new HasValueOperationAppender(RuleOperator.TC_HASNOVALUE, true),

          new NullOperationAppender(),
  };

  /**
   * Writes "<left> <op> <right>", skipping an operand that is null; the operator and its leading
   * space are always written.
   */
  private static class RelationalOperationAppender extends OperationAppender {
    private final String _gosuOperator;

    private RelationalOperationAppender(RuleOperator applicableOperator, String gosuOperator) {
      super(applicableOperator);
      _gosuOperator = gosuOperator;
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleTextBuilderBase text) {
      if (ruleConditionLine.getLeftOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()).accept(text);
      }
      text.append(" ").append(_gosuOperator);
      if (ruleConditionLine.getRightOperand() != null) {
        text.append(" ");
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getRightOperand()).accept(text);
      }
    }
  }

  /**
   * The left operand is itself the boolean expression, with "not " in front for the negative
   * variant; the right operand is ignored.
   */
  private static class BooleanOperationAppender extends OperationAppender {
    private final boolean _negative;

    private BooleanOperationAppender(RuleOperator applicableOperator, boolean negative) {
      super(applicableOperator);
      _negative = negative;
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleTextBuilderBase text) {
      if (_negative) {
        text.append("not ");
      }

      if (ruleConditionLine.getLeftOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()).accept(text);
      }
    }
  }

  /**
   * The operands are swapped in the output: "x is in { 1, 2 }" becomes "{ 1, 2
   * }.toList().contains(x)", with "not " in front for ISNOTIN.
   */
  private static class InOperationAppender extends OperationAppender {
    private final boolean _negative;

    private InOperationAppender(RuleOperator applicableOperator, boolean negative) {
      super(applicableOperator);
      _negative = negative;
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleTextBuilderBase text) {
      if (_negative) {
        text.append("not ");
      }

      if (ruleConditionLine.getRightOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getRightOperand()).accept(text);
      }
      text.append(".toList().contains(");
      if (ruleConditionLine.getLeftOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()).accept(text);
      }
      text.append(")");
    }
  }

  private static class ContainsOperationAppender extends OperationAppender<RuleGosuTextBuilder> {
    private final boolean _negative;

    private ContainsOperationAppender(RuleOperator applicableOperator, boolean negative) {
      super(applicableOperator);
      _negative = negative;
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleGosuTextBuilder text) {
      // The assert runs only when assertions are enabled; the cast below depends on the same type
      // regardless.
      assert(ruleConditionLine.getRightOperand() instanceof ContainsExpressionFragment);
      if (_negative) {
        text.append("not ");
      }

      if (ruleConditionLine.getLeftOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()).accept(text);
      }
      if (ruleConditionLine.getRightOperand() != null) {
        String additionalSymbol = ((ContainsExpressionFragment) ruleConditionLine.getRightOperand()).getAdditionalSymbolName();
        // Example output: "items.toList().hasMatch(\i -> { return <cond>})". The lambda symbol is
        // the contains fragment's symbol, and the body is that fragment's inner condition.
        text.append(".toList()");
        text.appendLambdaFunction("hasMatch", additionalSymbol, InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getRightOperand()));
      }
    }
  }

  private static class HasValueOperationAppender extends OperationAppender {
    private final boolean _negative;

    private HasValueOperationAppender(RuleOperator applicableOperator, boolean negative) {
      super(applicableOperator);
      _negative = negative;
    }

    @Override
    public void appendText(RuleConditionLine ruleConditionLine, RuleTextBuilderBase text) {
      if (ruleConditionLine.getLeftOperand() != null) {
        InternalMethods.asExpressionFragmentInternal(ruleConditionLine.getLeftOperand()).accept(text);
      }
      // HASAVALUE writes "<left> != null" and HASNOVALUE writes "<left> == null".
      text.append(_negative ? " =" : " !").append("= null");
    }
  }
}
