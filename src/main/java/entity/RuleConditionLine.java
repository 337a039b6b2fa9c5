/*
 * The bean for one line of a rule condition. It stores a back-link to its condition, an order
 * number, the boolean operator joining it to the previous line, left and right parentheses, a
 * comparison operator, and left and right operand fragments, each read and written through
 * getFieldValue and setFieldValue. Position checks, comparison, cascading removal, owners and the
 * lifecycle hooks go to a domain helper. Text, validation, visiting and typing go to a text
 * builder. Both helpers are created around this instance in each constructor. Line ordering itself
 * is managed from RuleCondition, whose line array names this class's RuleCondition link as its
 * back-link.
 */
package entity;

import com.elnovio._generated.entity.RuleConditionLineInternal;
import com.elnovio.bizrules.codegenerator.RuleConditionLineGosuTextBuilder;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.domain.RuleConditionLineDomainMethods;
import com.elnovio.bizrules.domain.RuleConditionLineImpl;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;

import typekey.Parentheses;
import typekey.RuleBooleanOperator;
import typekey.RuleOperator;

/**
 * One line of a rule condition: left operand, operator, right operand, and how it joins the previous line.
 */
public class RuleConditionLine extends BeanBase implements RuleVersionDependent, RuleConditionLineDomainMethods,
    RulesCascadingRemovable, RuleConditionLineInternal {

  public static final EntityTypeReference<RuleConditionLine> TYPE = new EntityTypeReference<>(RuleConditionLine.class);
  /**
   * This is the child side of RuleCondition's RuleConditionLines array, which names this property
   * as its back-link.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULECONDITION_PROP =
      TYPE.link("RuleCondition", RuleCondition.class);
  /**
   * OrderNumber is a boxed Integer column that records the line's position within its condition.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ORDERNUMBER_PROP =
      TYPE.column("OrderNumber", Integer.class);
  /**
   * The boolean operator, both parentheses columns and the comparison operator are typekey
   * columns, so each holds one value of its typekey class.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> BOOLEANOPERATOR_PROP =
      TYPE.column("BooleanOperator", RuleBooleanOperator.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> LEFTPARENS_PROP =
      TYPE.column("LeftParens", Parentheses.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> RIGHTPARENS_PROP =
      TYPE.column("RightParens", Parentheses.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> OPERATOR_PROP =
      TYPE.column("Operator", RuleOperator.class);
  /**
   * Both operands link to ExpressionFragment, the same class that RuleCommandParameter uses for
   * its Expression.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> LEFTOPERAND_PROP =
      TYPE.link("LeftOperand", ExpressionFragment.class);
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RIGHTOPERAND_PROP =
      TYPE.link("RightOperand", ExpressionFragment.class);

  /**
   * These helpers are final and built once per instance in the constructor, after the base
   * constructor has run.
   */
  private final RuleConditionLineImpl _ruleConditionLineImpl;
  private final RuleConditionLineGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleConditionLine() {
    super();
    _ruleConditionLineImpl = new RuleConditionLineImpl(this);
    _gosuTextBuilder = new RuleConditionLineGosuTextBuilder(this);
    // Both constructors pass the same two helpers to delegates, so any change must be made in
    // both.
    delegates(_ruleConditionLineImpl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleConditionLine(Bundle bundle) {
    super(bundle);
    _ruleConditionLineImpl = new RuleConditionLineImpl(this);
    _gosuTextBuilder = new RuleConditionLineGosuTextBuilder(this);
    delegates(_ruleConditionLineImpl, _gosuTextBuilder);
  }

  public RuleCondition getRuleCondition() {
    return (RuleCondition) getFieldValue(RULECONDITION_PROP.get());
  }

  /**
   * The setter writes only this line's link. It does not add the line to the condition through
   * RuleCondition's editing methods.
   */
  public void setRuleCondition(RuleCondition value) {
    setFieldValue(RULECONDITION_PROP.get(), value);
  }

  public Integer getOrderNumber() {
    return (Integer) getFieldValue(ORDERNUMBER_PROP.get());
  }

  /**
   * This writes only this line's column. RuleCondition's createLineAndInsertAt,
   * removeLineAndUpdateLineNumbers and move are the shown methods that change line positions as a
   * group.
   */
  public void setOrderNumber(Integer value) {
    setFieldValue(ORDERNUMBER_PROP.get(), value);
  }

  public RuleBooleanOperator getBooleanOperator() {
    return (RuleBooleanOperator) getFieldValue(BOOLEANOPERATOR_PROP.get());
  }

  public void setBooleanOperator(RuleBooleanOperator value) {
    setFieldValue(BOOLEANOPERATOR_PROP.get(), value);
  }

  public Parentheses getLeftParens() {
    return (Parentheses) getFieldValue(LEFTPARENS_PROP.get());
  }

  public void setLeftParens(Parentheses value) {
    setFieldValue(LEFTPARENS_PROP.get(), value);
  }

  public Parentheses getRightParens() {
    return (Parentheses) getFieldValue(RIGHTPARENS_PROP.get());
  }

  public void setRightParens(Parentheses value) {
    setFieldValue(RIGHTPARENS_PROP.get(), value);
  }

  public RuleOperator getOperator() {
    return (RuleOperator) getFieldValue(OPERATOR_PROP.get());
  }

  public void setOperator(RuleOperator value) {
    setFieldValue(OPERATOR_PROP.get(), value);
  }

  public ExpressionFragment getLeftOperand() {
    return (ExpressionFragment) getFieldValue(LEFTOPERAND_PROP.get());
  }

  public void setLeftOperand(ExpressionFragment value) {
    setFieldValue(LEFTOPERAND_PROP.get(), value);
  }

  public ExpressionFragment getRightOperand() {
    return (ExpressionFragment) getFieldValue(RIGHTOPERAND_PROP.get());
  }

  public void setRightOperand(ExpressionFragment value) {
    setFieldValue(RIGHTOPERAND_PROP.get(), value);
  }

  @Override
  public RuleConditionLine getBean() {
    // Returns this same object, so code working through the domain interfaces acts on this bean.
    return this;
  }

  @Override
  public boolean isFirstLine() {
    // The domain helper answers this check. isFirstNonEmptyLine is the variant that skips empty
    // lines, matching RuleCondition.getOrderedNonEmptyRuleConditionLines.
    return _ruleConditionLineImpl.isFirstLine();
  }

  @Override
  public boolean isFirstNonEmptyLine() {
    return _ruleConditionLineImpl.isFirstNonEmptyLine();
  }

  @Override
  public boolean equalsTo(RuleConditionLine other) {
    // This compares lines through the domain helper. It is separate from Object.equals, which this
    // class does not override.
    return _ruleConditionLineImpl.equalsTo(other);
  }

  @Override
  public void removeAndCascade() {
    // Cascading removal goes to the domain helper, as it does for the other rule beans in this
    // package.
    _ruleConditionLineImpl.removeAndCascade();
  }

  @Override
  public void onPreInit() {
    // The lifecycle hooks (pre-init, insert, update, remove and public id) all go to the domain
    // helper.
    _ruleConditionLineImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleConditionLineImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleConditionLineImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleConditionLineImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleConditionLineImpl.assignUniquePublicId();
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    // Owners are resolved by the domain helper.
    return _ruleConditionLineImpl.getOwners();
  }

  @Override
  public String getGosuText() {
    // From here on, text, emptiness, validation, visitor and typing calls are all answered by the
    // text builder.
    return _gosuTextBuilder.getGosuText();
  }

  @Override
  public String getDisplayText() {
    return _gosuTextBuilder.getDisplayText();
  }

  @Override
  public String getFormattedDisplayText() {
    return _gosuTextBuilder.getFormattedDisplayText();
  }

  @Override
  public String getHtmlText(ConditionExpressionFragment context) {
    return _gosuTextBuilder.getHtmlText(context);
  }

  @Override
  public boolean isEmpty() {
    return _gosuTextBuilder.isEmpty();
  }

  @Override
  public boolean countsAsEmptyForValidation() {
    return _gosuTextBuilder.countsAsEmptyForValidation();
  }

  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.validate(ruleContextDefinitionProvider);
  }

  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    // deepValidate takes the same provider as validate, and both return the builder's list of
    // message strings.
    return _gosuTextBuilder.deepValidate(ruleContextDefinitionProvider);
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    _gosuTextBuilder.accept(visitor);
  }

  @Override
  public IType getExpressionType() {
    return _gosuTextBuilder.getExpressionType();
  }

  @Override
  public void setExpressionType(IType type) {
    // The expression type is handed to the text builder and is not stored in any column declared
    // above.
    _gosuTextBuilder.setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.getListOrArrayElementType(ruleContextDefinitionProvider);
  }
}
