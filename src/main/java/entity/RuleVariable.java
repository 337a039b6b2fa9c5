/*
 * Models one variable of a rule: a name bound to an expression fragment, with an order number and
 * a description. Its columns and links are read and written through the inherited field store.
 * Behaviour is split between two companions that both constructors build and register together.
 * RuleVariableImpl takes the lifecycle hooks, cascading removal and the owner lookup.
 * RuleVariableGosuTextBuilder takes text rendering, emptiness checks, validation, expression
 * typing and visiting of the rule graph. Text, validation and typing therefore depend on the
 * current Expression link, which the builder reads from this bean.
 */
package entity;

import com.elnovio._generated.entity.RuleVariableInternal;
import com.elnovio.bizrules.codegenerator.RuleGraphVisitor;
import com.elnovio.bizrules.codegenerator.RuleVariableGosuTextBuilder;
import com.elnovio.bizrules.domain.RuleVariableDomainMethods;
import com.elnovio.bizrules.domain.RuleVariableImpl;
import com.elnovio.bizrules.domain.RulesCascadingRemovable;
import com.elnovio.pl.persistence.code.BeanBase;

import gw.bizrules.IRuleContextDefinition;
import gw.bizrules.context.provider.RuleContextDefinitionProvider;
import gw.entity.IColumnPropertyInfo;
import gw.entity.ILinkPropertyInfo;
import gw.lang.reflect.IType;
import gw.pl.persistence.core.Bundle;
import gw.pl.persistence.type.EntityPropertyInfoReference;
import gw.pl.persistence.type.EntityTypeReference;

import java.util.List;
import java.util.Map;

/**
 * A variable of a rule: a name bound to an expression, usable in the condition and the actions.
 */
public class RuleVariable extends BeanBase implements RuleVersionDependent, RuleVariableDomainMethods,
    RulesCascadingRemovable, RuleVariableInternal {

  public static final EntityTypeReference<RuleVariable> TYPE = new EntityTypeReference<>(RuleVariable.class);
  /**
   * Links the variable to its rule; nothing here keeps a variable's rule and its expression's rule
   * consistent.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> RULE_PROP =
      TYPE.link("Rule", Rule.class);
  /**
   * The order number is a nullable Integer, and no uniqueness or gap rule among a rule's variables
   * is enforced in this class.
   */
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> ORDERNUMBER_PROP =
      TYPE.column("OrderNumber", Integer.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> NAME_PROP =
      TYPE.column("Name", String.class);
  public static final EntityPropertyInfoReference<IColumnPropertyInfo> DESCRIPTION_PROP =
      TYPE.column("Description", String.class);
  /**
   * The expression is a single linked fragment; an unset link leaves the variable with no
   * expression, which the text builder's emptiness checks see.
   */
  public static final EntityPropertyInfoReference<ILinkPropertyInfo> EXPRESSION_PROP =
      TYPE.link("Expression", ExpressionFragment.class);

  /**
   * This companion owns persistence lifecycle, removal and owner resolution.
   */
  private final RuleVariableImpl _ruleVariableImpl;
  /**
   * This companion owns every text, validation and typing call; none of these touch
   * _ruleVariableImpl.
   */
  private final RuleVariableGosuTextBuilder _gosuTextBuilder;

  /** A new bean in the current bundle (or in none until it is linked to a bean that has one). */
  public RuleVariable() {
    super();
    _ruleVariableImpl = new RuleVariableImpl(this);
    _gosuTextBuilder = new RuleVariableGosuTextBuilder(this);
    // Both companions are registered in one call and in the same order in both constructors, so
    // loaded and newly created variables behave alike.
    delegates(_ruleVariableImpl, _gosuTextBuilder);
  }

  /** A new bean in that bundle; also how a bundle loads a bean. */
  public RuleVariable(Bundle bundle) {
    super(bundle);
    _ruleVariableImpl = new RuleVariableImpl(this);
    _gosuTextBuilder = new RuleVariableGosuTextBuilder(this);
    delegates(_ruleVariableImpl, _gosuTextBuilder);
  }

  public Rule getRule() {
    return (Rule) getFieldValue(RULE_PROP.get());
  }

  public void setRule(Rule value) {
    setFieldValue(RULE_PROP.get(), value);
  }

  public Integer getOrderNumber() {
    return (Integer) getFieldValue(ORDERNUMBER_PROP.get());
  }

  public void setOrderNumber(Integer value) {
    setFieldValue(ORDERNUMBER_PROP.get(), value);
  }

  public String getName() {
    return (String) getFieldValue(NAME_PROP.get());
  }

  public void setName(String value) {
    setFieldValue(NAME_PROP.get(), value);
  }

  public String getDescription() {
    return (String) getFieldValue(DESCRIPTION_PROP.get());
  }

  public void setDescription(String value) {
    setFieldValue(DESCRIPTION_PROP.get(), value);
  }

  public ExpressionFragment getExpression() {
    return (ExpressionFragment) getFieldValue(EXPRESSION_PROP.get());
  }

  public void setExpression(ExpressionFragment value) {
    setFieldValue(EXPRESSION_PROP.get(), value);
  }

  /**
   * Returns this bean itself, which gives callers working through the interface the concrete type.
   */
  @Override
  public RuleVariable getBean() {
    return this;
  }

  /**
   * Cascading removal is a separate entry point from beforeRemove, and both go to the same
   * lifecycle companion.
   */
  @Override
  public void removeAndCascade() {
    _ruleVariableImpl.removeAndCascade();
  }

  @Override
  public void onPreInit() {
    _ruleVariableImpl.onPreInit();
  }

  @Override
  public void beforeInsert() {
    _ruleVariableImpl.beforeInsert();
  }

  @Override
  public void beforeUpdate() {
    _ruleVariableImpl.beforeUpdate();
  }

  @Override
  public void beforeRemove() {
    _ruleVariableImpl.beforeRemove();
  }

  @Override
  public void assignUniquePublicId() {
    _ruleVariableImpl.assignUniquePublicId();
  }

  @Override
  public Iterable<? extends RuleVersionAware> getOwners() {
    return _ruleVariableImpl.getOwners();
  }

  /**
   * Gosu text, display text and formatted display text are three renderings produced by the same
   * builder from the current fields.
   */
  @Override
  public String getGosuText() {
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

  /**
   * The HTML rendering takes the condition fragment it appears in as context, so the same variable
   * can render differently in different conditions.
   */
  @Override
  public String getHtmlText(ConditionExpressionFragment context) {
    return _gosuTextBuilder.getHtmlText(context);
  }

  @Override
  public boolean isEmpty() {
    return _gosuTextBuilder.isEmpty();
  }

  /**
   * This check is separate from isEmpty, so a variable can be empty in one sense and not in the
   * other.
   */
  @Override
  public boolean countsAsEmptyForValidation() {
    return _gosuTextBuilder.countsAsEmptyForValidation();
  }

  /**
   * Returns a list of messages. validate and deepValidate take the same provider and differ only
   * in what the builder checks.
   */
  @Override
  public List<String> validate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.validate(ruleContextDefinitionProvider);
  }

  @Override
  public List<String> deepValidate(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.deepValidate(ruleContextDefinitionProvider);
  }

  @Override
  public void accept(RuleGraphVisitor visitor) {
    _gosuTextBuilder.accept(visitor);
  }

  /**
   * No property reference above stores the expression type, so the getter and setter both work on
   * whatever the builder holds.
   */
  @Override
  public IType getExpressionType() {
    return _gosuTextBuilder.getExpressionType();
  }

  @Override
  public void setExpressionType(IType type) {
    _gosuTextBuilder.setExpressionType(type);
  }

  @Override
  public IType getListOrArrayElementType(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.getListOrArrayElementType(ruleContextDefinitionProvider);
  }

  @Override
  public boolean isAllFieldsEmpty() {
    return _gosuTextBuilder.isAllFieldsEmpty();
  }

  /**
   * This overload types any given expression against an explicit context definition instead of
   * this variable's own expression.
   */
  @Override
  public IType getExpressionType(ExpressionFragment expression, IRuleContextDefinition contextDefinition) {
    return _gosuTextBuilder.getExpressionType(expression, contextDefinition);
  }

  /**
   * Returns messages grouped under string keys, unlike validate, which returns a flat list.
   */
  @Override
  public Map<String, List<String>> validateRuleVariable(RuleContextDefinitionProvider ruleContextDefinitionProvider) {
    return _gosuTextBuilder.validateRuleVariable(ruleContextDefinitionProvider);
  }
}
