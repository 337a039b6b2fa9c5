/*
 * Shared validation for fragments that pair an iterable expression with a condition. validate
 * first runs the inherited emptiness check, then requires a non-empty iterable whose type is a
 * collection or array. validateIterableExpression goes deeper and runs the iterable fragment's own
 * validate before the type check. Type checks use the fragment's stored expression type and
 * compile its Gosu text with the held compiler only when no type is stored. The compiler is shared
 * across calls, so each check resets its context first.
 */
package com.elnovio.bizrules.codegenerator;

import com.google.common.collect.ImmutableList;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.system.internal.InternalMethods;
import com.elnovio.bizrules.validator.BizRulesTypeUtils;

import entity.ExpressionFragment;
import entity.FilteredIterableExpressionFragment;

import gw.api.locale.DisplayKey;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Abstract class that can be implemented to support all the different types of filtered iterable fragments.
 */
public abstract class FilteredIterableExpressionFragmentGosuTextBuilder<T extends FilteredIterableExpressionFragment> extends ConditionExpressionFragmentGosuTextBuilder<T> implements FilteredIterableExpressionFragmentValidationMethods {

  /**
   * Kept per builder and reused across type checks; its context provider is overwritten on every
   * check.
   */
  private final ContextDefinitionAwareCompiler _compiler;

  public FilteredIterableExpressionFragmentGosuTextBuilder(T fragment) {
    // Creates a fresh compiler when none is supplied.
    this(fragment, new ContextDefinitionAwareCompiler());
  }

  public FilteredIterableExpressionFragmentGosuTextBuilder(T fragment, ContextDefinitionAwareCompiler compiler) {
    super(fragment);
    _compiler = compiler;
  }

  @Override
  public boolean isEmpty() {
    ExpressionFragment iterable = getBean().getIterableExpression();
    // Empty only when both the condition and the iterable are empty, so the inherited validate
    // reports emptiness only in that case.
    return super.isEmpty() && (iterable == null || InternalMethods.asExpressionFragmentInternal(iterable).isEmpty());
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = super.validate(ruleContextDefinitionProvider);
    if (!errors.isEmpty()) {
      return errors;
    }
    // Binds the one-argument validateType, which always checks this fragment's iterable
    // expression.
    return validateNonEmptyAndType(ruleContextDefinitionProvider, getBean().getIterableExpression(), this::validateType);
  }

  /**
   * Each step returns its errors as soon as it has any. typeCheck receives only the context, so
   * the function itself decides which fragment it inspects.
   */
  protected List<String> validateNonEmptyAndType(RuleContextDefinitionProvider topLevelContext, ExpressionFragment frag, Function<RuleContextDefinitionProvider, List<String>> typeCheck) {
    List<String> errors = validateNonEmpty(frag);
    if (!errors.isEmpty()) {
      return errors;
    }
    errors = typeCheck.apply(topLevelContext);
    if (!errors.isEmpty()) {
      return errors;
    }
    return Collections.emptyList();
  }

  @Override
  public List<String> validateIterableExpression(RuleContextDefinitionProvider topLevelContext) {
    return validateExpressionAndType(topLevelContext, getBean().getIterableExpression(), this::validateType);
  }

  /**
   * Differs from validateNonEmptyAndType in also running the fragment's own validate before the
   * type check.
   */
  protected List<String> validateExpressionAndType(RuleContextDefinitionProvider topLevelContext, ExpressionFragment frag, Function<RuleContextDefinitionProvider, List<String>> typeCheck) {
    List<String> errors = validateExpression(topLevelContext, frag);
    if (!errors.isEmpty()) {
      return errors;
    }
    errors = typeCheck.apply(topLevelContext);
    if (!errors.isEmpty()) {
      return errors;
    }
    return Collections.emptyList();
  }

  private List<String> validateType(RuleContextDefinitionProvider topLevelContext) {
    // The iterable must be a collection or array; the message is built only when the check fails.
    return validateType(topLevelContext, getBean().getIterableExpression(), BizRulesTypeUtils::isCollectionOrArray, () -> DisplayKey.get("BizRules.Validation.FilteredIterableExpression.MustBeList"));
  }

  protected List<String> validateNonEmpty(ExpressionFragment frag) {
    GosuTextBuilder expressionGosuBuilder = InternalMethods.asExpressionFragmentInternal(frag);
    // A null builder or an empty one gives a single "empty" error.
    if (expressionGosuBuilder == null || expressionGosuBuilder.isEmpty()) {
      return ImmutableList.of(DisplayKey.get("BizRules.Validation.EmptyThing"));
    }
    return Collections.emptyList();
  }

  protected List<String> validateExpression(RuleContextDefinitionProvider topLevelContext, ExpressionFragment frag) {
    List<String> errors = validateNonEmpty(frag);
    if (!errors.isEmpty()) {
      return errors;
    }
    return InternalMethods.asExpressionFragmentInternal(frag).validate(topLevelContext);
  }

  protected List<String> validateType(RuleContextDefinitionProvider topLevelContext, ExpressionFragment frag, Predicate<IType> typePredicate, Supplier<String> invalidTypeFailureMessageSupplier) {
    // Null or empty fragments pass, because emptiness is reported by the non-empty checks instead.
    if (frag == null || InternalMethods.asExpressionFragmentInternal(frag).isEmpty()) {
      return Collections.<String>emptyList();
    }
    GosuTextBuilder expressionGosuBuilder = InternalMethods.asExpressionFragmentInternal(frag);
    // Must come before compiling, since the same compiler may have held another context from an
    // earlier call.
    _compiler.setRuleContextDefinitionProvider(topLevelContext);
    IType type = expressionGosuBuilder.getExpressionType();
    // Compiling happens only when no expression type was stored, for example by a code fragment's
    // validate.
    if (type == null) {
      try {
        type = _compiler.compile(expressionGosuBuilder.getGosuText()).getReturnType();
      } catch (ParseResultsException e) {
        // A parse failure is thrown as an unchecked exception instead of being returned as a
        // validation message.
        throw new RuntimeException(e);
      }
    }
    if (!typePredicate.test(type)) {
      return ImmutableList.of(invalidTypeFailureMessageSupplier.get());
    }
    return Collections.emptyList();
  }

  @Override
  protected String getEmptyError() {
    // Message used when both the condition and the iterable are empty.
    return DisplayKey.get("BizRules.Validation.EmptyFilteredIterableFrag");
  }


}
