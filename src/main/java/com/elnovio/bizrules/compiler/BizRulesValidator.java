/*
 * Checks parsed rule text and rule templates against a table of allowed parse-tree node kinds, and
 * against visibility rules for methods, properties and type literals, collecting user-facing
 * messages. validateRuleCode and validateRuleTemplate each wrap one parse call in a
 * CompileOperation. validateRuleText runs that operation, then walks the resulting tree
 * recursively through validateElement, looking up each node's exact class in the validator map.
 * When parsing fails, only the expression under a single return statement is validated, and the
 * parser's own messages are used if validation found nothing. The compiler and visibility handler
 * come from the constructor or from start(); an instance built by init() has neither until start()
 * fetches them.
 */
package com.elnovio.bizrules.compiler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.elnovio.bizrules.compiler.typesystem.FeatureVisibilityHandler;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.pl.system.dependency.Startable;

import gw.api.locale.DisplayKey;
import gw.bizrules.BizRulesLoggerCategory;
import gw.bizrules.IRuleContextDefinition;
import gw.entity.ITypeList;
import gw.internal.gosu.parser.ParenthesizedExpression;
import gw.internal.gosu.parser.RuntimeExceptionWithNoStacktrace;
import gw.internal.gosu.parser.expressions.AdditiveExpression;
import gw.internal.gosu.parser.expressions.ArgumentListClause;
import gw.internal.gosu.parser.expressions.BeanMethodCallExpression;
import gw.internal.gosu.parser.expressions.BooleanLiteral;
import gw.internal.gosu.parser.expressions.CharLiteral;
import gw.internal.gosu.parser.expressions.Identifier;
import gw.internal.gosu.parser.expressions.ImplicitTypeAsExpression;
import gw.internal.gosu.parser.expressions.Literal;
import gw.internal.gosu.parser.expressions.MemberAccess;
import gw.internal.gosu.parser.expressions.MethodCallExpression;
import gw.internal.gosu.parser.expressions.MultiplicativeExpression;
import gw.internal.gosu.parser.expressions.NotAWordExpression;
import gw.internal.gosu.parser.expressions.NullExpression;
import gw.internal.gosu.parser.expressions.NumericLiteral;
import gw.internal.gosu.parser.expressions.StringLiteral;
import gw.internal.gosu.parser.expressions.SynthesizedMemberAccess;
import gw.internal.gosu.parser.expressions.TemplateStringLiteral;
import gw.internal.gosu.parser.expressions.TypeLiteral;
import gw.internal.gosu.parser.expressions.UnaryExpression;
import gw.internal.gosu.parser.statements.ReturnStatement;
import gw.internal.gosu.parser.statements.StatementList;
import gw.lang.parser.IParseIssue;
import gw.lang.parser.IParseResult;
import gw.lang.parser.IParseTree;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IMethodBackedPropertyInfo;
import gw.lang.reflect.IMethodInfo;
import gw.lang.reflect.IPropertyInfo;
import gw.lang.reflect.IType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class BizRulesValidator implements Startable {
  /**
   * Keyed by exact runtime class: validateElement looks up getClass(), so a subclass of a listed
   * node type is not matched and is reported as an illegal expression.
   */
  private final Map<Class<? extends IParsedElement>, ExpressionValidator> _expressionValidators;
  private BizRulesCompiler _compiler;
  private FeatureVisibilityHandler _visibilityHandler;

  public static void init() {
    BizRulesDependencies.setBizRulesValidator(new BizRulesValidator(null, null));
  }

  @VisibleForTesting
  public BizRulesValidator(BizRulesCompiler compiler, FeatureVisibilityHandler visibilityHandler) {
    // Built per instance because the checking validators are inner classes that read
    // _visibilityHandler when they run, so they see the handler that start() assigns later.
    _expressionValidators = initValidators();
    _compiler = compiler;
    _visibilityHandler = visibilityHandler;
  }

  private Map<Class<? extends IParsedElement>, ExpressionValidator> initValidators() {
    ImmutableMap.Builder<Class<? extends IParsedElement>, ExpressionValidator> builder = new ImmutableMap.Builder<>();
    // Entries mapped to ALWAYS_PASSING_VALIDATOR are allowed without checks; only five node kinds
    // get real checks. ImmutableMap.Builder.build() rejects duplicate keys, so each class may
    // appear once.
    builder.put(AdditiveExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(ArgumentListClause.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(BeanMethodCallExpression.class, beanMethodCallValidator());
    // Plain method calls are allowed as-is; only bean method calls on a root object get the
    // visibility checks.
    builder.put(MethodCallExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(BooleanLiteral.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(Identifier.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(Literal.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(MemberAccess.class, noHiddenPropertyValidator());
    builder.put(MultiplicativeExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(NumericLiteral.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(ParenthesizedExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(StatementList.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(StringLiteral.class, unterminatedStringLiteral());
    builder.put(SynthesizedMemberAccess.class, noHiddenSyntheticPropertyValidator());
    builder.put(TemplateStringLiteral.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(UnaryExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(NullExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(ImplicitTypeAsExpression.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(CharLiteral.class, ALWAYS_PASSING_VALIDATOR);
    builder.put(TypeLiteral.class, typeLiteralValidator());
    builder.put(NotAWordExpression.class, ALWAYS_PASSING_VALIDATOR);
    return builder.build();
  }

  /**
   * A no-op validator marks a node kind as permitted; its children are still visited by
   * validateElement.
   */
  private static final ExpressionValidator ALWAYS_PASSING_VALIDATOR = (code, element, errors) -> {};

  /**
   * <p>There are three choices which may take place when a method call is invoked. They are as follows:
   * <ol>
   * <li>
   * A method belonging to the root object and the method name/parameters match a visible
   * method. In this case we do nothing.
   * </li>
   * <li>
   * A method belonging to the root object but the method name/parameters do not match a
   * method at all. For example, the method has the wrong number of arguments, or the
   * method itself has become hidden and is no longer being returned as a visible method.
   * User has to be notified about overloaded methods or the fact that access to given
   * methods has been hidden
   * </li>
   * <li>
   * The method is unknown at all scanning through reflection. Expression thus will
   * lack a "method descriptor" (which will be null). User has to be notified that the
   * method is hidden
   * </li>
   * </ol>
   * @return expression validator for method calls
   */
  private ExpressionValidator beanMethodCallValidator() {
    return new ExpressionValidator<BeanMethodCallExpression>() {
      public void validate(String code, BeanMethodCallExpression bmce, Set<String> errors) {
        IType rootType = bmce.getRootType();
        IMethodInfo methodInfo = bmce.getMethodDescriptor();

        String methodName;
        // Case 1: the parser resolved a method descriptor for the call.
        if (methodInfo != null) {
          //Case_1
          int numMethodParams = methodInfo.getParameters().length;
          // Null arguments count as zero, so a no-argument call matches a method with no
          // parameters.
          int numActualParams = bmce.getArgs() == null ? 0 : bmce.getArgs().length;

          // Matching arity means the descriptor is the call's real target, so only its visibility
          // matters, and the method returns before the Case 3 checks.
          if (numMethodParams == numActualParams) {
            if (_visibilityHandler.isMethodHidden(rootType, methodInfo)) {
              //Case_2
              errors.add(NotAllowedToUseHiddenMethodValidationError(rootType, methodInfo));
              // Passing methodInfo excludes the hidden method itself, so only other visible
              // overloads with the same name are suggested.
              List<String> otherMethods = getVisibleMethodsWithSameName(rootType, methodInfo, methodInfo.getDisplayName());
              if (!otherMethods.isEmpty()) {
                errors.add(NonHiddenSuggestedOptions(otherMethods));
              }
            }
            return;
          } else {
            // An arity mismatch falls through to Case 3 using the resolved name.
            methodName = methodInfo.getDisplayName();
          }
        } else {
          // Without a descriptor the method name is taken from the source text. It runs from the
          // character after the dot that follows the root expression up to the last '('. For
          // "a.foo(1)" with root "a" ending at index 0, start is 2 and the last '(' is at 5,
          // giving "foo".
          int indexOpenParen = code.lastIndexOf('(');
          int startIndex = bmce.getRootExpression().getLocation().getExtent() + 2 /* '.' and next char */;
          methodName = code.substring(startIndex, indexOpenParen);
        }

        //Case_3
        List<String> otherMethods = getVisibleMethodsWithSameName(rootType, null, methodName);
        // Visible methods with this name mean the call matched none of them, so it is reported as
        // an overload mismatch with suggestions. Otherwise the call is reported as hidden only if
        // the name is known. If no method has that name, nothing is added here.
        if (!otherMethods.isEmpty()) {
          errors.add(OverloadedMethodExistsValidationError(rootType, methodName));
          errors.add(NonHiddenSuggestedOptions(otherMethods));
        } else if (methodInfo != null || hasSomeMethodWithName(rootType, methodName)) {
          errors.add(NotAllowedToUseHiddenMethodValidationError(rootType, methodName));
        }
      }

      // The identity test skips the resolved method; a null methodInfo skips nothing. The display
      // strings are sorted so the suggestion text is stable.
      private List<String> getVisibleMethodsWithSameName(IType rootType, IMethodInfo methodInfo, String methodName) {
        return rootType.getTypeInfo().getMethods().stream()
                .filter(otherMethodInfo -> otherMethodInfo.getDisplayName().equals(methodName) &&
                        otherMethodInfo != methodInfo &&
                        !_visibilityHandler.isMethodHidden(rootType, otherMethodInfo))
                .map(BizRulesValidator::getDisplayString)
                .sorted()
                .collect(Collectors.toList());
      }

      // Unlike getVisibleMethodsWithSameName, this applies no visibility filter, so hidden methods
      // count here.
      private boolean hasSomeMethodWithName(IType rootType, String methodName) {
        for (IMethodInfo otherMethodInfo : rootType.getTypeInfo().getMethods()) {
          if (otherMethodInfo.getDisplayName().equals(methodName)) {
            return true;
          }
        }
        return false;
      }
    };
  }

  private ExpressionValidator unterminatedStringLiteral() {
    return new ExpressionValidator<StringLiteral>() {
      public void validate(String code, StringLiteral element, Set<String> errors) {
        // Only unterminated-string parse issues become messages here; other parse issues on the
        // literal are ignored. A blank literal value gets the invalid-list message instead.
        if (element.hasParseExceptions()) {
          errors.addAll(element.getParseExceptions().stream()
                  .filter(exception -> exception.getMessageKey().getKey().equals("MSG_UNTERMINATED_STRING_LITERAL"))
                  .map(exception -> StringUtils.isBlank(element.getValue()) ? InvalidListValidationError() : UnterminatedStringLiteralValidationError(element.getValue()))
                  .collect(Collectors.toList()));
        }
      }
    };
  }

  /**
   * Validates the property info of a member access.
   * It should be non-null and it should be visible
   */
  private ExpressionValidator noHiddenPropertyValidator() {
    return new ExpressionValidator<MemberAccess>() {
      public void validate(String code, MemberAccess ma, Set<String> errors) {
        IType rootType = ma.getRootType();
        // Without type info there is nothing to check against, so the node passes.
        if (rootType.getTypeInfo() == null) {
          return;
        }

        IPropertyInfo propertyInfo = ma.getPropertyInfo();
        // An unresolved property is reported using the member expression's text.
        if (propertyInfo == null) {
          errors.add(NoPropertyDescriptorFoundValidationError(ma.getRootType(), ma.getMemberExpression().toString()));
        } else {
          if (_visibilityHandler.isPropertyHidden(rootType, propertyInfo)) {
            errors.add(NotAllowedToUseHiddenPropertyValidationError(rootType, propertyInfo));
          }
        }
      }
    };
  }

  private ExpressionValidator noHiddenSyntheticPropertyValidator() {
    return new ExpressionValidator<MemberAccess>() {
      public void validate(String code, MemberAccess ma, Set<String> errors) {
        IType rootType = ma.getRootType();
        if (rootType.getTypeInfo() == null) {
          return;
        }

        IPropertyInfo propertyInfo = ma.getPropertyInfo();
        if (propertyInfo == null) {
          errors.add(NoPropertyDescriptorFoundValidationError(ma.getRootType(), ma.getMemberExpression().toString()));
        } else {
          // A synthetic property is judged by the visibility of its getter method, not the
          // property, and the error names that getter.
          IMethodInfo getterMethodInfo = ((IMethodBackedPropertyInfo)propertyInfo).getReadMethodInfo();

          if (_visibilityHandler.isMethodHidden(rootType, getterMethodInfo)) {
            errors.add(NotAllowedToUseHiddenMethodValidationError(rootType, getterMethodInfo));
          }
        }
      }
    };
  }

  private ExpressionValidator typeLiteralValidator() {
    return new ExpressionValidator<TypeLiteral>() {
      public void validate(String code, TypeLiteral typeLiteral, Set<String> errors) {
        if (!isTypeLiteralAllowed(typeLiteral)) {
          errors.add(NotAllowedToUseTypeLiteralValidationError(getType(typeLiteral)));
        }
      }
    };
  }

  /**
   * Only typelist types pass, so a literal naming any other type is rejected.
   */
  public static boolean isTypeLiteralAllowed(TypeLiteral typeLiteral) {
    IType type = getType(typeLiteral);
    return type instanceof ITypeList;
  }

  private static IType getType(TypeLiteral typeLiteral) {
    return typeLiteral.getType().getType();
  }

  /**
   * Replaces whatever the constructor received with the shared compiler and the current visibility
   * handler.
   */
  public void start() throws Exception {
    _compiler = BizRulesDependencies.getBizRulesCompiler();

    _visibilityHandler = BizRulesDependencies.getFeatureVisibilityHandlerProvider().getFeatureVisibilityHandler();
  }

  public void stop() throws Exception {
  }

  /**
   * Validates, a rule text by parsing and validating a rule text.
   * @param code the rule text to validate
   * @param contextDefinition the {@link IRuleContextDefinition context definition}
   * @return the {@link Result result} of the validation
   */
  public Result validateRuleCode(final String code, final IRuleContextDefinition contextDefinition) {
    // getCode supplies the raw text that the bean method validator slices when it has no
    // descriptor.
    return validateRuleText(new CompileOperation() {

      @Override
      public String getCode() {
        return code;
      }

      @Override
      public IParseResult doCompile() throws ParseResultsException {
        BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("validateRuleCode: {}", code);
        return _compiler.parseCode(code, contextDefinition);
      }

    });
  }

  /**
   * Validates a rule template by parsing and validating it.
   * @param template the rule text to validate
   * @param contextDefinition the {@link IRuleContextDefinition context definition}
   * @return the {@link Result result} of the validation
   */
  public Result validateRuleTemplate(final String template, final IRuleContextDefinition contextDefinition) {
    return validateRuleText(new CompileOperation() {

      @Override
      public String getCode() {
        return template;
      }

      @Override
      public IParseResult doCompile() throws ParseResultsException {
        return _compiler.parseTemplate(template, contextDefinition);
      }

    });
  }

  /**
   * Pairs the source text with its parse action, so validateRuleText serves both rule code and
   * templates.
   */
  private interface CompileOperation {

    public String getCode();

    public IParseResult doCompile() throws ParseResultsException;

  }

  /**
   * Validation result; result of {@link BizRulesValidator#validateRuleCode(String,IRuleContextDefinition)},
   * and/or {@link BizRulesValidator#validateRuleTemplate(String,IRuleContextDefinition)}.
   */
  public static class Result {

    private List<String> _errors;
    private IParsedElement _parsedElement;

    @VisibleForTesting
    public Result(List<String> errors, IParsedElement parseResult) {
      _errors = errors;
      _parsedElement = parseResult;
    }

    /**
     * @return the list of parsing/validation errors; never {@code null}
     */
    public List<String> getErrors() {
      return _errors;
    }

    /**
     * @return whether the validation result has any errors
     */
    public boolean hasErrors() {
      return !_errors.isEmpty();
    }

    /**
     * @return the parsed expression or statement list element; can be {@code null}
     */
    public IParsedElement getParsedElement() {
      return _parsedElement;
    }

  }

  /**
   * Each validator is typed to its node class, but the map stores them raw, so the call in
   * validateElement is an unchecked cast.
   */
  private interface ExpressionValidator<T extends IParsedElement> {
    void validate(String code, T element, Set<String> errors);
  }

  /**
   * Delegate to either ruleText or template parsing and validating
   */
  private Result validateRuleText(CompileOperation op) {
    // A LinkedHashSet drops repeated messages and keeps first-found order. For example, the same
    // hidden property used twice yields one message.
    Set<String> errors = new LinkedHashSet<>();
    IParsedElement res;
    try {
      // On success the whole tree is validated, starting from the parsed expression root.
      res = op.doCompile().getExpression();
      validateElement(op.getCode(), res, errors);
    } catch (ParseResultsException e) {
      // The partial element from the failed parse still goes into the Result.
      res = e.getParsedElement();
      IParsedElement expression = findParseTreeForExpression(e);
      if (expression != null) {
        try {
          // A stack-trace-less runtime exception stops this walk, but the errors collected before
          // it are kept.
          validateElement(op.getCode(), expression, errors);
        } catch (RuntimeExceptionWithNoStacktrace stacktrace) {
          //ignoring stack-trace-less runtime exceptions when validating expression parse results
        }
      }
      // Parser messages are used only when the tree walk found nothing, so validation messages
      // take precedence over raw parse messages.
      if (errors.isEmpty()) {
        e.getParseExceptions().stream().map(IParseIssue::getPlainMessage).forEach(errors::add);
      }
    }
    return new Result(new ArrayList<>(errors), res);
  }

  private IParsedElement findParseTreeForExpression(ParseResultsException e) {
    // Searches the partial tree for return statements. With none, null is returned and no tree
    // validation happens.
    Collection<IParseTree> returns = e.getParsedElement().getLocation().findDescendantsWithParsedElementType(
            ReturnStatement.class);
    assert returns.size() <= 1 : "Expected at most one ReturnStatement, but got: " + returns.size();
    if (returns.isEmpty()) {
      return null;
    }
    ReturnStatement returnStatement = ((ReturnStatement) Iterables.getOnlyElement(returns).getParsedElement());
    // The first child of the return statement's location is the returned expression.
    return returnStatement.getLocation().getChildren().get(0).getParsedElement();
  }

  /**
   * Plain parse with no node-kind or visibility checks; it returns an empty list on success, or
   * else the parser's plain messages.
   */
  public List<String> validateGosuCode(final String code, final IRuleContextDefinition contextDefinition) {
    BizRulesLoggerCategory.BIZRULES_VALIDATION.debug("validateGosuCode: {}", code);
    try {
      _compiler.parseCode(code, contextDefinition);
      return Collections.emptyList();
    } catch (ParseResultsException e) {
      return e.getParseExceptions().stream()
              .map(IParseIssue::getPlainMessage)
              .collect(Collectors.toList());
    }
  }

  private <T extends IParsedElement> void validateElement(String code, T element, Set<String> errors) {
    ExpressionValidator<T> validator = _expressionValidators.get(element.getClass());
    if (validator == null) {
      // An unlisted node kind adds a generic illegal-expression message, but the walk still
      // descends into its children.
      errors.add(DisplayKey.get("BizRules.Validation.IllegalExpression"));
    } else {
      validator.validate(code, element, errors);
    }
    // Pre-order, depth-first: each node is checked before its children.
    for (IParseTree child : element.getLocation().getChildren()) {
      validateElement(code, child.getParsedElement(), errors);
    }
  }

  private static String NotAllowedToUseHiddenMethodValidationError(IType rootType, IMethodInfo methodInfo) {
    return NotAllowedToUseHiddenMethodValidationError(rootType, getDisplayString(methodInfo));
  }

  private static String getDisplayString(IMethodInfo methodInfo) {
    // Padding appears only when there are parameters. For example, foo(String, int) renders as
    // "foo( String, int )", and a method with no parameters renders as "foo()".
    String padding = methodInfo.getParameters().length > 0 ? " " : "";
    return methodInfo.getDisplayName() + "(" + padding + Arrays.stream(methodInfo.getParameters()).map(parameterInfo -> parameterInfo.getFeatureType().getRelativeName()).collect(Collectors.joining(", ")) + padding + ")";
  }

  private static String NotAllowedToUseHiddenMethodValidationError(IType rootType, String methodDisplayString) {
    return DisplayKey.get("BizRules.Validation.Visibility.MethodIsHidden", rootType.getRelativeName(), methodDisplayString);
  }

  private static String OverloadedMethodExistsValidationError(IType rootType, String methodName) {
    return DisplayKey.get("BizRules.Validation.Visibility.OverloadedMethodExists", rootType.getRelativeName(), methodName);
  }

  private static String NonHiddenSuggestedOptions(List<String> methods) {
    return DisplayKey.get("BizRules.Validation.Visibility.MethodIsHidden.SuggestedOptions", Joiner.on(", ").join(methods));
  }

  private static String NotAllowedToUseHiddenPropertyValidationError(IType rootType, IPropertyInfo propertyInfo) {
    return DisplayKey.get("BizRules.Validation.Visibility.PropertyIsHidden", rootType.getRelativeName(), propertyInfo.getDisplayName());
  }

  private static String NotAllowedToUseTypeLiteralValidationError(IType type) {
    return DisplayKey.get("BizRules.Validation.Visibility.TypeLiteral", type.getRelativeName());
  }

  private static String UnterminatedStringLiteralValidationError( String stringLiteral ) {
    return DisplayKey.get("BizRules.Validation.UnterminatedStringLiteral", stringLiteral);
  }

  private static String InvalidListValidationError() {
    return DisplayKey.get("BizRules.Validation.ListExpression.InvalidList");
  }

  private static String NoPropertyDescriptorFoundValidationError( IType type, String propertyName ) {
    // A null property name is passed to the message as an empty string.
    return DisplayKey.get("BizRules.Validation.Gosu.NoPropertyFound", propertyName == null ? "" : propertyName, type.getRelativeName());
  }
}
