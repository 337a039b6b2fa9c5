package com.elnovio.bizrules.codegenerator;

import com.elnovio.pl.persistence.codegen.annotation.EntityInterface;
import com.elnovio.pl.persistence.codegen.annotation.InterfaceVisibility;

import entity.ConditionExpressionFragment;
import entity.KeyableBean;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.lang.reflect.IType;

import java.util.List;

/**
 * An object responsible for getting text out of the fragment.
 *
 */

@EntityInterface(InterfaceVisibility.INTERNAL)
public interface GosuTextBuilder<T extends KeyableBean> {

  /**
   * Returns the underlying fragment.
   */
  T getBean();

  /**
   * Generates code that implements this logic.
   */
  String getGosuText();

  /**
   * Returns readable text describing what this fragment does.
   */
  String getDisplayText();

  /**
   * Returns display text, formatted differently from getDisplayText().
   */
  String getFormattedDisplayText();

  /**
   * Returns HTML text for this fragment.
   */
  String getHtmlText(ConditionExpressionFragment context);

  /**
   * Is this entry not currently representing anything?
   */
  boolean isEmpty();

  /**
   * Separate from isEmpty(). Condition fragments return false here even when isEmpty() is true.
   */
  boolean countsAsEmptyForValidation();

  /**
   * Checks the code to see if it's validly typed.
   *
   * This will only perform the most shallow analysis. Do not depend upon it to perform all validation of children.
   * @return The list of errors. Empty list means valid code.
   */
  List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider);

  /**
   * Deep validation of errors.
   * @return The list of errors. Empty list means valid.
   */
  List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider);

  /**
   * Applies a visitor.
   */
  void accept(RuleGraphVisitor text);

  /**
   * Returns the expression type.
   */
  IType getExpressionType();


  /**
   * Sets the expression type.
   */
  void setExpressionType(IType type);

  /**
   * The element type for the left and right expressions in an iterable predicate expression.
   */
  IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider);

}
