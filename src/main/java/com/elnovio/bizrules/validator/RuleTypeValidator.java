/*
 * Checks that the operand types of a business-rule condition line, or the expression given for a
 * rule command parameter, fit together, and returns any problems as a list of localized messages
 * instead of throwing. Each public validateType hands the context definition provider to the
 * shared compiler, compiles the fragments' Gosu text and reads the return types of the parsed
 * elements. Condition lines are routed by operator: unary operators check the left type alone,
 * contains checks for a list on the left, is-in compares against the right list's element type,
 * ordering operators need numeric or date pairs, and equality goes through verifyMatchingType. The
 * provider is stored on the compiler, so every compile uses whichever provider was set last.
 */
package com.elnovio.bizrules.validator;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elnovio._generated.entity.ExpressionFragmentInternal;
import com.elnovio.bizrules.compiler.ContextDefinitionAwareCompiler;
import com.elnovio.bizrules.system.dependency.BizRulesDependencies;
import com.elnovio.commons.util.Primitives;

import entity.CodeExpressionFragment;
import entity.ExpressionFragment;
import entity.ListExpressionFragment;
import entity.RuleCommandParameter;
import entity.RuleConditionLine;

import gw.api.locale.DisplayKey;
import gw.api.util.TypeUtil;
import gw.bizrules.IRuleAction;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.internal.gosu.parser.expressions.NullExpression;
import gw.lang.parser.IParsedElement;
import gw.lang.parser.exceptions.ParseResultsException;
import gw.lang.reflect.IType;
import gw.lang.reflect.TypeSystem;
import gw.lang.reflect.features.BoundPropertyReference;
import gw.lang.reflect.java.IJavaType;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import typekey.RuleOperator;

import static com.elnovio.bizrules.system.internal.InternalMethods.asExpressionFragmentInternal;
import static com.elnovio.bizrules.validator.BizRulesTypePredicates.isBooleanType;
import static com.elnovio.bizrules.validator.BizRulesTypePredicates.isCharacterType;
import static com.elnovio.bizrules.validator.BizRulesTypePredicates.isDateType;
import static com.elnovio.bizrules.validator.BizRulesTypePredicates.isNumericType;
import static com.elnovio.bizrules.validator.BizRulesTypeUtils.isCollectionOrArray;
import static gw.bizrules.BizRulesLoggerCategory.BIZRULES;

public class RuleTypeValidator {
  /**
   * Keys passed to DisplayKey.get; the Validation keys are message templates, and RIGHT_OPERAND is
   * a label used as an argument inside the is-in message.
   */
  protected static final String LEFT_OPERAND = "BizRules.ConditionBuilderPanelSet.LV.LeftOperand";
  protected static final String RIGHT_OPERAND = "BizRules.ConditionBuilderPanelSet.LV.RightOperand";
  protected static final String DOES_NOT_CONTAIN_SAME_TYPE_ERROR = "BizRules.Validation.DoesNotContainSameTypeError";
  protected static final String NOT_A_LIST_ERROR = "BizRules.Validation.NotAListError";
  protected static final String RIGHT_OPERAND_MUST_BE_EMPTY = "BizRules.Validation.RightOperandMustBeEmpty";
  protected static final String COMMAND_PARAM_TYPE_MISMATCH = "BizRules.Validation.CommandParameterTypeMismatch";
  protected static final String LEFT_OPERAND_MUST_BE_BOOL = "BizRules.Validation.LeftOperandMustBeBoolean";
  protected static final String LEFT_OPERAND_MUST_NOT_BE_PRIMITIVE = "BizRules.Validation.LeftOperandMustNotBePrimitive";
  protected static final String NOT_COMPARABLE = "BizRules.Validation.NotComparable";
  protected static final String RULE_CONDITION_LINE_TYPE_MISMATCH =
      "BizRules.Validation.RuleConditionLineTypeMismatch";
  protected static final String RULE_LOOKUP_INPUT_TYPE_MISMATCH =
      "BizRules.Validation.RuleLookupInputTypeMismatch";
  protected static final String CANNOT_COMPARE_LIST_TYPE_WITH_OPERATOR =
      "BizRules.Validation.CannotCompareListTypeWithOperator";
  protected static final String FIELD_CANNOT_BE_NULL = "BizRules.Validation.FieldCannotBeNull";
  /**
   * Shared by both validateType methods; each one sets its context definition provider on it
   * before the first compile.
   */
  private ContextDefinitionAwareCompiler _compiler;

  public RuleTypeValidator(ContextDefinitionAwareCompiler contextDefinitionAwareCompiler) {
    this._compiler = contextDefinitionAwareCompiler;
  }

  /**
   * A left operand with no Gosu text returns an empty list before anything is compiled, so an
   * unfinished line reports nothing. A parse failure in either operand becomes a single message in
   * the result rather than escaping the method.
   */
  public List<String> validateType(RuleConditionLine ruleConditionLine, RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    List<String> errors = Lists.newArrayList();
    try {
      ExpressionFragment leftOperand = ruleConditionLine.getLeftOperand();
      String leftGosu = getGosuText(leftOperand);
      if (Strings.isNullOrEmpty(leftGosu)) {
        return errors;
      }
      // Must come before the first compile so that operand text resolves against the context of
      // this line.
      _compiler.setRuleContextDefinitionProvider(ruleContextDefinitionProvider);
      IParsedElement leftParsed = compile(leftGosu);
      IType leftReturnType = leftParsed.getReturnType();
      RuleOperator operator = ruleConditionLine.getOperator();
      ExpressionFragment rightOperand = ruleConditionLine.getRightOperand();
      // Unary operators take no right operand; a non-empty one is reported alone, and the left
      // type is then not checked.
      if (isUnaryOperator(ruleConditionLine)) {
        if (!emptyOperand(rightOperand))
        {
          errors.add(DisplayKey.get(RIGHT_OPERAND_MUST_BE_EMPTY));
          return errors;
        }
        if (isTrueFalseOperator(ruleConditionLine)) {
          return validateBooleanLeftOperand(leftReturnType, operator, errors);
        } else if (isHasValueOperator(ruleConditionLine)) {
          return validateNonPrimitiveLeftOperand(leftReturnType, operator, errors);
        } else {
          return Collections.emptyList();
        }
      } else if (isContainsOperator(ruleConditionLine)) {
        if (!isCollectionOrArray(leftReturnType)) {
          errors.add(DisplayKey.get(NOT_A_LIST_ERROR,
                                    operator.getDisplayName(),
                                    leftReturnType.getRelativeName()));
        }
        return errors;
      }
      String rightGosu = getGosuText(rightOperand);
      IParsedElement rightParsed;
      IType rightReturnType;
      // A missing right operand is not an error; the list, still empty here, is returned as is.
      if (Strings.isNullOrEmpty(rightGosu)) {
        return errors;
      }
      rightParsed = compile(rightGosu);
      rightReturnType = rightParsed.getReturnType();
      if (isIsInOperator(ruleConditionLine)) {
        return handleIsInOperators(errors, leftReturnType, rightReturnType, operator, rightOperand, ruleContextDefinitionProvider);
      } else if (operator == RuleOperator.TC_GREATERTHAN
                 || operator == RuleOperator.TC_GREATERTHANOREQUAL
                 || operator == RuleOperator.TC_LESSTHAN
                 || operator == RuleOperator.TC_LESSTHANOREQUAL) {
        // Two lists under an ordering operator are rejected before any numeric or date check runs.
        if (isCollectionOrArray(leftReturnType) && isCollectionOrArray(rightReturnType)) {
          errors.add(DisplayKey.get(CANNOT_COMPARE_LIST_TYPE_WITH_OPERATOR,
                                                 operator));
          return errors;
        }
        return handleCompareOperators(errors, operator, leftParsed, rightParsed);
      } else if (operator == RuleOperator.TC_EQUALS
                 || operator == RuleOperator.TC_NOTEQUALS) {
        // A literal null on the right parses to a NullExpression; it is rejected only when the
        // left type is primitive, and no other type check is made.
        if (rightParsed instanceof NullExpression) {
          //cannot compare primitive to null
          if (leftReturnType.isPrimitive()) {
            errors.add(DisplayKey.get(FIELD_CANNOT_BE_NULL, leftReturnType.getRelativeName()));
          }
        } else if (isCollectionOrArray(leftReturnType)
                   && isCollectionOrArray(rightReturnType)) {
          //cannot compare two collections
          errors.add(DisplayKey.get(CANNOT_COMPARE_LIST_TYPE_WITH_OPERATOR,
                                    operator));
        } else {
          // Covers every other equality pair: character, numeric and boolean families are tried
          // first, then assignability in either direction.
          verifyMatchingType(errors,
                             leftReturnType,
                             rightReturnType,
                             typeMismatchError(leftReturnType, rightReturnType));
        }
      }
    } catch (ParseResultsException e) {
      errors.add(e.getLocalizedMessage());
      BIZRULES.debug(e.getLocalizedMessage(), e);
    }
    // Also reached by operators not matched above, which add nothing to the list.
    return errors;
  }

  /**
   * An empty fragment yields no errors. When the fragment already carries a type, that type is
   * used and nothing is compiled; otherwise the Gosu text is compiled and its return type is
   * taken. Both the expected and the actual type are boxed before the assignability test, so a
   * primitive and its boxed form are treated as the same type.
   */
  public List<String> validateType(RuleCommandParameter parameter, RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    ExpressionFragment frag = parameter.getExpression();
    ExpressionFragmentInternal fragInternal = asExpressionFragmentInternal(frag);
    if (fragInternal.isEmpty()) {
      return Collections.emptyList();
    }
    _compiler.setRuleContextDefinitionProvider(ruleContextDefinitionProvider);
    List<String> errors = Lists.newArrayList();
    IType expressionType = fragInternal.getExpressionType();
    // Three states: null means the text has not been looked at yet; it is filled in later only if
    // the assignability test fails.
    Boolean isNullExpression = null;
    if (expressionType == null) {
      IParsedElement parsed;
      try {
        String gosuText = getGosuText(frag);
        parsed = compile(gosuText);
        isNullExpression = gosuText.equals("null");
      } catch (ParseResultsException e) {
        errors.add(e.getLocalizedMessage());
        BIZRULES.debug(e.getLocalizedMessage(), e);
        return errors;
      }
      expressionType = parsed.getReturnType();
      // A bound property reference result is replaced by its second type parameter, so the
      // property's value type, not the reference type, is compared with the expected type.
      if (TypeUtil.isNominallyOrStructurallyAssignable(TypeSystem.get(BoundPropertyReference.class),
                                                       expressionType)) {
        expressionType = expressionType.getTypeParameters()[1];
      }
    }
    // The expected type comes from the parameter definitions of the rule action named by the
    // parameter's command definition, looked up by parameter name.
    IRuleAction action = BizRulesDependencies.getBizRulesComponentMapper().getRuleAction(parameter.getRuleCommandDefinition().getRuleActionKey());
    IType expectedType =  action.getCommandParameterDefinitions()
                                .get(parameter.getParameterName())
                                .getType();
    expectedType = maybeConvertToBoxedType(expectedType);
    expressionType = maybeConvertToBoxedType(expressionType);
    if (TypeUtil.isNominallyOrStructurallyAssignable(expectedType, expressionType)) {
      return Collections.emptyList();
    } else {
      if (isNullExpression == null) {
        isNullExpression = getGosuText(frag).equals("null");
      }
      // A mismatch is let through only when the fragment is a code fragment whose text is exactly
      // null; any other fragment kind, or any other text, gets the mismatch message.
      if (!(frag instanceof CodeExpressionFragment) || isNullExpression != Boolean.TRUE) {
        errors.add(DisplayKey.get(RuleTypeValidator.COMMAND_PARAM_TYPE_MISMATCH, expectedType.getRelativeName(), expressionType.getRelativeName()));
      }
    }
    return errors;
  }

  /**
   * Only primitive types change; the cast assumes a primitive IType is a Java type with a backing
   * class, which is then mapped to its box type.
   */
  private IType maybeConvertToBoxedType(IType type) {
    if (type.isPrimitive()) {
      type = TypeSystem.get(Primitives.boxTypeFromPrimitiveType(((IJavaType) type).getBackingClass()));
    }
    return type;
  }

  /**
   * For a list fragment on the right, the element type is taken from the fragment itself and the
   * compiled right type is not consulted. Otherwise the right type must be a collection or array,
   * and its element type is used. A null element type skips the comparison, so no error is added.
   */
  private List<String> handleIsInOperators(List<String> errors, IType leftType, IType rightType, RuleOperator operator, ExpressionFragment rightExpression, RuleContextDefinitionProvider ruleContextDefinitionProvider) throws ParseResultsException {
    IType listElementType;
    if (rightExpression instanceof ListExpressionFragment) {
      listElementType = BizRulesTypeUtils.getNormalizedListFragElementType((ListExpressionFragment) rightExpression, ruleContextDefinitionProvider);
    } else {
      if (!isCollectionOrArray(rightType)) {
        errors.add(DisplayKey.get(NOT_A_LIST_ERROR,
                                  operator.getDisplayName(),
                                  rightType.getRelativeName()));
        return errors;
      }
      listElementType = BizRulesTypeUtils.getCollectionOrArrayElementType(rightType);
    }
    if (listElementType != null) {
      verifyMatchingType(errors,
                         leftType,
                         listElementType,
                         DisplayKey.get(DOES_NOT_CONTAIN_SAME_TYPE_ERROR,
                                        operator.getDisplayName(),
                                        leftType.getRelativeName(),
                                        DisplayKey.get(RIGHT_OPERAND),
                                        leftType.getRelativeName()));
    }
    return errors;
  }

  /**
   * Ordering is accepted only for numeric pairs or date pairs. If either side is numeric, or
   * failing that either side is a date, the outcome is settled there, with a mismatch message when
   * only one side qualifies. If neither side is numeric or a date, a pair that is equal or in one
   * family gets the not-comparable message and any other pair gets the mismatch message; for
   * example, two boolean-family types give not-comparable.
   */
  private List<String> handleCompareOperators(List<String> errors,
                                              RuleOperator operator,
                                              IParsedElement leftParsed,
                                              IParsedElement rightParsed) {
    IType leftType = leftParsed.getReturnType();
    IType rightType = rightParsed.getReturnType();
    if (!verifyMatchingType(leftType,
                            rightType,
                            isNumericType(),
                            errors,
                            typeMismatchError(leftType, rightType))
        && !verifyMatchingType(leftType,
                               rightType,
                               isDateType(),
                               errors,
                               typeMismatchError(leftType, rightType))) {
      if (isSameType(leftParsed.getReturnType(), rightParsed.getReturnType())) {
        errors.add(DisplayKey.get(NOT_COMPARABLE,
                                  operator.getDisplayName(),
                                  leftType.getRelativeName()));
      } else {
        errors.add(typeMismatchError(leftType, rightType));
      }
    }
    return errors;
  }

  /**
   * Argument order matches the operands: left type name first, right type name second.
   */
  public String typeMismatchError(IType left, IType right) {
    return DisplayKey.get(RULE_CONDITION_LINE_TYPE_MISMATCH,
                          left.getRelativeName(),
                          right.getRelativeName());
  }

  /**
   * Same argument order as typeMismatchError, formatted with the lookup-input message key.
   */
  public String lookupInputTypeMismatchError(IType left, IType right) {
    return DisplayKey.get(RULE_LOOKUP_INPUT_TYPE_MISMATCH,
                          left.getRelativeName(),
                          right.getRelativeName());

  }

  private String getGosuText(ExpressionFragment fragment) {
    return asExpressionFragmentInternal(fragment).getGosuText();
  }

  /**
   * The families are tried in order: character, then numeric, then boolean. The first family that
   * either side belongs to decides, adding the message when the other side is outside it. For
   * example, a character left with a numeric right stops at the character check with one error.
   * Only when neither side is in any family does assignability in either direction decide, so a
   * subtype and its supertype pass whichever way round they appear.
   */
  public void verifyMatchingType(List<String> errors,
                                 IType leftType,
                                 IType rightType,
                                 String typeMismatchErr) {
    if (!verifyMatchingType(leftType,
                            rightType,
                            isCharacterType(),
                            errors,
                            typeMismatchErr)
        && !verifyMatchingType(leftType,
                               rightType,
                               isNumericType(),
                               errors,
                               typeMismatchErr)
        && !verifyMatchingType(leftType,
                               rightType,
                               isBooleanType(),
                               errors,
                               typeMismatchErr)
        && !isAssignableType(leftType, rightType)) {
      errors.add(typeMismatchErr);
    }
  }

  /**
   * Unlike verifyMatchingType, there is no family grouping, and only the right type being
   * assignable to the left one counts, after both are boxed.
   */
  public void verifyMatchingTypeForAssignment(List<String> errors,
                                              IType leftType,
                                              IType rightType,
                                              String typeMismatchErr) {
    leftType = maybeConvertToBoxedType(leftType);
    rightType = maybeConvertToBoxedType(rightType);
    if (leftType != null 
        && rightType != null 
        && !TypeUtil.isNominallyOrStructurallyAssignable(leftType, rightType)) {
      errors.add(typeMismatchErr);
    }
  }

  /**
   * Returns true whenever at least one side satisfies the predicate, whether or not a message was
   * added, which tells callers to stop trying further families; false means neither side qualified
   * and nothing was added.
   */
  private boolean verifyMatchingType(IType leftType,
                                     IType rightType,
                                     Predicate<IType> predicate,
                                     List<String> errors,
                                     String errorMessage) {
    if (predicate.test(leftType)) {
      if (!predicate.test(rightType)) {
        errors.add(errorMessage);
      }
      return true;
    } else if (predicate.test(rightType)) {
      errors.add(errorMessage);
      return true;
    }
    return false;
  }

  /**
   * True for equal types, or for two types in the same character, numeric or boolean family.
   */
  private boolean isSameType(IType leftType, IType rightType) {
    return leftType.equals(rightType)
           || bothTypesMatch(leftType, rightType, isCharacterType())
           || bothTypesMatch(leftType, rightType, isNumericType())
           || bothTypesMatch(leftType, rightType, isBooleanType());
  }

  private boolean bothTypesMatch(IType leftType, IType rightType, Predicate<IType> predicate) {
    return predicate.test(leftType)
           && predicate.test(rightType);
  }

  /**
   * A null type on either side counts as not assignable.
   */
  private boolean isAssignableType(IType leftType, IType rightType) {
    return leftType != null
           && rightType != null
           && (TypeUtil.isNominallyOrStructurallyAssignable(leftType, rightType)
           || TypeUtil.isNominallyOrStructurallyAssignable(rightType, leftType));
  }

  private List<String> validateBooleanLeftOperand(IType leftType, RuleOperator operator, List<String> errors) {
    if (!isBooleanType().test(leftType)) {
      errors.add(DisplayKey.get(LEFT_OPERAND_MUST_BE_BOOL,
                                operator.getDisplayName(),
                                leftType.getRelativeName()));
    }
    return errors;
  }

  private List<String> validateNonPrimitiveLeftOperand(IType leftType, RuleOperator operator, List<String> errors) {
    if (leftType.isPrimitive()) {
      errors.add(DisplayKey.get(LEFT_OPERAND_MUST_NOT_BE_PRIMITIVE,
                                operator.getDisplayName()));
    }
    return errors;
  }

  /**
   * A null operand counts as empty.
   */
  private boolean emptyOperand(ExpressionFragment operand) {
    return operand == null || asExpressionFragmentInternal(operand).isEmpty();
  }

  private boolean isIsInOperator(RuleConditionLine ruleConditionLine) {
    return ruleConditionLine.getOperator() == RuleOperator.TC_ISIN
           || ruleConditionLine.getOperator() == RuleOperator.TC_ISNOTIN;
  }

  private boolean isUnaryOperator(RuleConditionLine ruleConditionLine) {
    return isTrueFalseOperator(ruleConditionLine) || isHasValueOperator(ruleConditionLine);
  }

  private boolean isTrueFalseOperator(RuleConditionLine ruleConditionLine) {
    return ruleConditionLine.getOperator() == RuleOperator.TC_ISFALSE
           || ruleConditionLine.getOperator() == RuleOperator.TC_ISTRUE;
  }

  private boolean isHasValueOperator(RuleConditionLine ruleConditionLine) {
    return ruleConditionLine.getOperator() == RuleOperator.TC_HASAVALUE
           || ruleConditionLine.getOperator() == RuleOperator.TC_HASNOVALUE;
  }

  private boolean isContainsOperator(RuleConditionLine ruleConditionLine) {
    return ruleConditionLine.getOperator() == RuleOperator.TC_CONTAINS
           || ruleConditionLine.getOperator() == RuleOperator.TC_DOESNOTCONTAIN;
  }

  /**
   * Results depend on the provider last set on the shared compiler.
   */
  private IParsedElement compile(String text) throws ParseResultsException {
    return _compiler.compile(text);
  }
}
